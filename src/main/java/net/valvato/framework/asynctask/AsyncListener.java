package net.valvato.framework.asynctask;

/**
 * Result callbacks of an asynchronous request. They arrive on the main thread.
 */
public interface AsyncListener<T> {

    /**
     * An early result, in practice the cached copy shown before the network answer.
     */
    public void onProgressUpdate(T result, boolean isCache);

    public void onSucceed(T result, boolean isCache);

    /**
     * error may be a message, an error code or empty.
     */
    public void onFailed(String error);
}
