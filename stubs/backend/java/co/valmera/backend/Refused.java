package co.valmera.backend;

/** A request the stand-in refuses, with the HTTP status to answer. */
final class Refused extends RuntimeException {
    final int status;

    Refused(int status, String message) {
        super(message);
        this.status = status;
    }
}
