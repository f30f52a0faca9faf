package net.valvato.framework.http;

import java.io.File;

/**
 * HttpClient's one listener slot. The calls come from the thread that made the request.
 */
public interface HttpConnStateListener {

    /**
     * A request got a 2xx answer.
     */
    public void onRequestSuccess();

    /**
     * A download has been written completely to file.
     */
    public void onDownloadFinish(File file);

    /**
     * A request could not connect, hit an I/O error or got a non-2xx answer.
     */
    public void onConnectionFailed();
}
