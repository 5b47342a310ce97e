package co.valmera.app.di.module;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.Map;

import co.valmera.app.di.ViewModelProviderFactory;
import dagger.Binds;
import dagger.Module;
import dagger.multibindings.Multibinds;

/** The view-model factory, and the map where a view model that needs more than the DataManager is bound. */
@Module
public abstract class ViewModelModule {

    @Multibinds
    abstract Map<Class<? extends ViewModel>, ViewModel> viewModels();

    @Binds
    abstract ViewModelProvider.Factory factory(ViewModelProviderFactory factory);
}
