/*
 * Supplies the app graph's objects built from the Application: the private preferences file, one
 * Gson, and a Retrofit client whose ApiService all network calls share. Gson feeds Retrofit's
 * converter, and Retrofit builds ApiService, so all three are made once and reused. Context and
 * CompositeDisposable are unscoped.
 */
package co.valmera.app.di.module;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

import co.valmera.app.data.network.ApiService;
import co.valmera.app.data.network.config.OrgConfig;
import dagger.Module;
import dagger.Provides;
import io.reactivex.disposables.CompositeDisposable;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import co.valmera.app.data.network.retrofit.RxErrorHandlingCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** The application-wide objects: context, preferences, Gson and the backend client. */
@Module
public class AppModule {

    /**
     * Renaming this makes preferences() open another file, so values stored under this name would
     * no longer be read.
     */
    public static final String PREFS_NAME = "valmera_prefs";

    @Provides
    static Context context(Application application) {
        return application;
    }

    @Provides
    @Singleton
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Provides
    @Singleton
    static Gson gson() {
        return new Gson();
    }

    /**
     * Unscoped, so each injection point gets its own container, and disposing one leaves the
     * others' subscriptions alone.
     */
    @Provides
    static CompositeDisposable compositeDisposable() {
        return new CompositeDisposable();
    }

    /** Each request goes to the base URL that the environment setting holds at the time. */
    @Provides
    @Singleton
    static Retrofit retrofit(Gson gson) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // Read on each request, so a changed environment setting applies from the next
                    // call. Only scheme, host and port are taken: a call built for localhost with
                    // path /api/users leaves for the setting's scheme, host and port, still with
                    // path /api/users.
                    HttpUrl base = HttpUrl.get(OrgConfig.baseUrl());
                    HttpUrl url = chain.request().url().newBuilder()
                            .scheme(base.scheme()).host(base.host()).port(base.port()).build();
                    return chain.proceed(chain.request().newBuilder().url(url).build());
                })
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // Retrofit needs a base URL in order to build; the interceptor above replaces this one's
        // scheme, host and port on every request.
        return new Retrofit.Builder()
                .baseUrl("http://localhost/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory.create())
                .build();
    }

    @Provides
    @Singleton
    static ApiService apiService(Retrofit retrofit) {
        return retrofit.create(ApiService.class);
    }

    /** The test timings step's presenter, which that step injects by its interface. */
    @Provides
    static co.valmera.app.ui.screens.test.timings.BasePresenter2<?> testTimingsPresenter(
            co.valmera.app.ui.screens.test.timings.TestTimingsPresenter<co.valmera.app.ui.base.CouponHelpView> presenter) {
        return presenter;
    }
}
