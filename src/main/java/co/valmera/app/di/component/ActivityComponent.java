package co.valmera.app.di.component;

import co.valmera.app.ValmeraBuildInfo;
import co.valmera.app.di.PerActivity;
import co.valmera.app.ui.common.splash.KSplashActivity;
import co.valmera.app.ui.parent.home.ParentHomeActivity;
import co.valmera.app.ui.student.home.StudentHomeActivity;
import co.valmera.app.ui.tutor.home.HomeActivity;
import co.valmera.app.ui.tutor.home.batcheslist.allbatches.AllBatchesActivity;
import co.valmera.app.ui.tutor.smsrecharge.SmsRechargeActivity;
import dagger.Subcomponent;

/** Injects screens: an activity or fragment asks its BaseActivity for this and calls inject. */
@PerActivity
@Subcomponent
public interface ActivityComponent {

    void inject(KSplashActivity activity);

    void inject(HomeActivity activity);

    void inject(StudentHomeActivity activity);

    void inject(ParentHomeActivity activity);

    void inject(ValmeraBuildInfo activity);

    void inject(SmsRechargeActivity activity);

    void inject(AllBatchesActivity activity);
}
