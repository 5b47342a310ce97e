package co.valmera.app.di.module;

import co.valmera.app.ui.base.BasePresenter;
import co.valmera.app.ui.base.BasePresenter2;
import co.valmera.app.ui.base.CouponHelpView;
import dagger.Binds;
import dagger.Module;

/** Screens that need only the base presenter (help pages, share) get BasePresenter for BasePresenter2. */
@Module
public abstract class BasePresenterModule {

    @Binds
    abstract BasePresenter2<CouponHelpView> basePresenter(BasePresenter<CouponHelpView> presenter);

    @Binds
    abstract BasePresenter2<?> anyBasePresenter(BasePresenter<CouponHelpView> presenter);
}
