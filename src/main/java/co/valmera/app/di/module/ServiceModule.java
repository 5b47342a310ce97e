package co.valmera.app.di.module;

import android.app.Service;

import dagger.Module;
import dagger.Provides;

/** What a service gives its component: the service itself. */
@Module
public class ServiceModule {

    private final Service service;

    public ServiceModule(Service service) {
        this.service = service;
    }

    @Provides
    Service provideService() {
        return service;
    }
}
