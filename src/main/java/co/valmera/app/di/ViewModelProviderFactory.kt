package co.valmera.app.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.DataManager
import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton

/**
 * Makes each view model: through the provider Dagger binds for its class, else through its
 * constructor that takes the DataManager (every screen's view model has one).
 */
@Singleton
class ViewModelProviderFactory @Inject constructor(
    private val providers: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>,
    private val dataManager: DataManager
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        providers[modelClass]?.let { return it.get() as T }
        return modelClass.getConstructor(DataManager::class.java).newInstance(dataManager)
    }
}
