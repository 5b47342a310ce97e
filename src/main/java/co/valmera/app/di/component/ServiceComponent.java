/*
 * Top-level Dagger component for services, separate from the per-screen subcomponent. It draws
 * what it exposes from AppComponent and takes the service itself from ServiceModule, under the
 * @PerService scope.
 */
package co.valmera.app.di.component;

import co.valmera.app.cloudmessaging.handle.FcmMessagingService;
import co.valmera.app.di.PerService;
import co.valmera.app.di.module.ServiceModule;
import co.valmera.app.ui.common.di.component.AppComponent;
import dagger.Component;

/** Injects services, with what the application's graph provides (the DataManager). */
@PerService
@Component(dependencies = AppComponent.class, modules = ServiceModule.class)
public interface ServiceComponent {

    void inject(FcmMessagingService service);

    void inject(co.valmera.app.ui.tutor.batchdetails.announcements.sendservice.SendNewNoticeService service);

    /**
     * build() throws IllegalStateException unless both serviceModule and applicationComponent were
     * set, since Dagger can make neither of them itself.
     */
    @Component.Builder
    interface Builder {
        Builder serviceModule(ServiceModule module);

        Builder applicationComponent(AppComponent component);

        ServiceComponent build();
    }
}
