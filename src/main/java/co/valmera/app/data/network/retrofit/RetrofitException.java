package co.valmera.app.data.network.retrofit;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import retrofit2.HttpException;

/**
 * A failed backend call, sorted by kind: the server answered with an error status (HTTP), the
 * server could not be reached (NETWORK), or something else went wrong (UNEXPECTED).
 */
public class RetrofitException extends RuntimeException {

    public enum Kind {
        HTTP,
        NETWORK,
        UNEXPECTED
    }

    private final Kind kind;
    private final int statusCode;
    private final String errorMessage;

    private RetrofitException(String message, Kind kind, int statusCode, String errorMessage, Throwable cause) {
        super(message, cause);
        this.kind = kind;
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    /** Sorts any error of a call; an HTTP error keeps the "message" of the server's JSON body. */
    public static RetrofitException from(Throwable error) {
        if (error instanceof RetrofitException) {
            return (RetrofitException) error;
        }
        if (error instanceof HttpException) {
            HttpException http = (HttpException) error;
            String message = null;
            try {
                if (http.response() != null && http.response().errorBody() != null) {
                    JsonElement body = JsonParser.parseString(http.response().errorBody().string());
                    if (body.isJsonObject() && ((JsonObject) body).has("message")) {
                        message = ((JsonObject) body).get("message").getAsString();
                    }
                }
            } catch (IOException | RuntimeException ignored) {
                // A body that is not JSON leaves the message empty.
            }
            return new RetrofitException(http.code() + " " + http.message(), Kind.HTTP, http.code(), message, error);
        }
        if (error instanceof IOException) {
            return new RetrofitException(error.getMessage(), Kind.NETWORK, 0, null, error);
        }
        return new RetrofitException(error.getMessage(), Kind.UNEXPECTED, 0, null, error);
    }

    public Kind getKind() {
        return kind;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /** The session is no longer valid: the server refused the token. */
    public boolean isUnauthorized() {
        return kind == Kind.HTTP && statusCode == 401;
    }

    @Override
    public String getLocalizedMessage() {
        return errorMessage != null ? errorMessage : super.getLocalizedMessage();
    }
}
