/*
 * Each Resource is one fixed snapshot of a request, and the three factories set exactly one of
 * data or error to match the status; BaseViewModel posts loading, then success or error, into
 * LiveData that screens observe.
 */
package co.valmera.app.ui.base;

/** A request's state with its data on success, or the error that ended it. */
public class Resource<T> {

    private final ResourceStatus status;
    private final T data;
    private final Throwable error;

    public Resource(ResourceStatus status, T data, Throwable error) {
        this.status = status;
        this.data = data;
        this.error = error;
    }

    public static <T> Resource<T> loading() {
        return new Resource<>(ResourceStatus.LOADING, null, null);
    }

    public static <T> Resource<T> success(T data) {
        return new Resource<>(ResourceStatus.SUCCESS, data, null);
    }

    public static <T> Resource<T> error(Throwable error) {
        return new Resource<>(ResourceStatus.ERROR, null, error);
    }

    public ResourceStatus getStatus() {
        return status;
    }

    /**
     * Null while loading or after an error, and also after a success that was given null.
     */
    public T getData() {
        return data;
    }

    public Throwable getError() {
        return error;
    }

    /**
     * Both LOADING and ERROR give false, so a caller that must tell them apart reads getStatus.
     */
    public boolean isSuccess() {
        return status == ResourceStatus.SUCCESS;
    }
}
