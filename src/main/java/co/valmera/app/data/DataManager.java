package co.valmera.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import javax.inject.Inject;
import javax.inject.Singleton;

import co.valmera.app.data.network.ApiService;

/**
 * The screens' one way to the backend (ApiService) and to what the app keeps between runs
 * (SharedPreferences).
 */
@Singleton
public class DataManager {

    private final Context context;
    private final SharedPreferences prefs;
    private final ApiService apiService;
    private final Gson gson;

    @Inject
    public DataManager(Context context, SharedPreferences prefs, ApiService apiService, Gson gson) {
        this.context = context;
        this.prefs = prefs;
        this.apiService = apiService;
        this.gson = gson;
    }

    public ApiService getApiService() {
        return apiService;
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }
}
