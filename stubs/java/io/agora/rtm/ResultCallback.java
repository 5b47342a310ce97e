// Stand-in for Agora's real-time messaging SDK (io.agora.rtm), which needs its maker's servers: the
// answer to an asynchronous call.
package io.agora.rtm;

public interface ResultCallback<T> {
    void onSuccess(T responseInfo);

    void onFailure(ErrorInfo errorInfo);
}
