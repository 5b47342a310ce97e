/*
 * Wraps Retrofit's stock RxJava 2 call adapter so that the errors of each reactive call it adapts
 * pass through RetrofitException.from before a subscriber sees them. get asks the stock factory
 * for an adapter for the declared return type and wraps it. Wrapper hands responseType straight
 * through, and in adapt it adds an onErrorResumeNext that matches the reactive type returned. A
 * return type the stock factory refuses gets null here too, so Retrofit goes on to its other
 * factories.
 */
package co.valmera.app.data.network.retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/** RxJava 2 calls whose errors arrive as RetrofitException. */
public final class RxErrorHandlingCallAdapterFactory extends CallAdapter.Factory {

    private final RxJava2CallAdapterFactory original = RxJava2CallAdapterFactory.create();

    public static CallAdapter.Factory create() {
        return new RxErrorHandlingCallAdapterFactory();
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        CallAdapter<?, ?> wrapped = original.get(returnType, annotations, retrofit);
        return wrapped == null ? null : new Wrapper<>(wrapped);
    }

    private static final class Wrapper<R> implements CallAdapter<R, Object> {
        private final CallAdapter<R, ?> wrapped;

        Wrapper(CallAdapter<R, ?> wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public Type responseType() {
            return wrapped.responseType();
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object adapt(Call<R> call) {
            // The stock adapter picks the shape from the declared return type, and each branch
            // below keeps that shape, since the caller receives the result as that type.
            Object result = wrapped.adapt(call);
            if (result instanceof Single) {
                return ((Single<Object>) result).onErrorResumeNext(e -> Single.error(RetrofitException.from(e)));
            }
            if (result instanceof Observable) {
                // The cast selects the Function overload, because a one-argument lambda also fits
                // ObservableSource and the call would be ambiguous; the Flowable and Maybe
                // branches need it for the same reason.
                return ((Observable<Object>) result).onErrorResumeNext(
                        (io.reactivex.functions.Function<Throwable, Observable<Object>>) e -> Observable.error(RetrofitException.from(e)));
            }
            if (result instanceof Flowable) {
                return ((Flowable<Object>) result).onErrorResumeNext(
                        (io.reactivex.functions.Function<Throwable, Flowable<Object>>) e -> Flowable.error(RetrofitException.from(e)));
            }
            if (result instanceof Maybe) {
                return ((Maybe<Object>) result).onErrorResumeNext(
                        (io.reactivex.functions.Function<Throwable, Maybe<Object>>) e -> Maybe.error(RetrofitException.from(e)));
            }
            if (result instanceof Completable) {
                return ((Completable) result).onErrorResumeNext(e -> Completable.error(RetrofitException.from(e)));
            }
            // Any other shape passes through unchanged, and its errors are not converted.
            return result;
        }
    }
}
