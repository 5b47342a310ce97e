package co.valmera.app.di.module;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Map;

import co.valmera.app.di.ViewModelProviderFactory;
import dagger.Binds;
import dagger.Module;
import dagger.multibindings.Multibinds;

/** Binds each screen's view model into the factory's map. */
@Module
public abstract class ViewModelModule {

    @Multibinds
    abstract Map<Class<? extends ViewModel>, ViewModel> viewModels();

    @Binds
    abstract ViewModelProvider.Factory factory(ViewModelProviderFactory factory);
}
