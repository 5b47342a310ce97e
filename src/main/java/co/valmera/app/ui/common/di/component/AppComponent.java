/*
 * Dagger singleton component that builds the app-wide graph from AppModule and ViewModelModule.
 * Code holding the application reaches the DataManager, the environment store and the view model
 * factory through it, and opens the activity subcomponent from it.
 */
package co.valmera.app.ui.common.di.component;

import android.app.Application;

import androidx.lifecycle.ViewModelProvider;

import javax.inject.Singleton;

import co.valmera.app.data.DataManager;
import co.valmera.app.data.network.config.EnvironmentStore;
import co.valmera.app.di.component.ActivityComponent;
import co.valmera.app.di.module.AppModule;
import co.valmera.app.di.module.ViewModelModule;
import dagger.BindsInstance;
import dagger.Component;

/** The application's object graph: the backend client, preferences and view models. */
@Singleton
@Component(modules = {AppModule.class, ViewModelModule.class})
public interface AppComponent {

    ActivityComponent activityComponent();

    EnvironmentStore environmentStore();

    DataManager dataManager();

    ViewModelProvider.Factory viewModelFactory();

    @Component.Factory
    interface Factory {
        /**
         * The Application passed here is bound into the graph, so modules can inject it without
         * providing it themselves.
         */
        AppComponent create(@BindsInstance Application application);
    }
}
