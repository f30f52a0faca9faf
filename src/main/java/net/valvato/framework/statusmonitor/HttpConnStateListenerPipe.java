/*
 * Fans out HTTP connection events to every registered HttpConnStateListener; StatusMonitor
 * installs one of these pipes as HttpClient's listener. Each callback calls the listeners in
 * registration order on the caller's thread while holding the list lock, so registration from
 * another thread waits until the loop ends.
 */
package net.valvato.framework.statusmonitor;

import java.io.File;

import net.valvato.framework.http.HttpConnStateListener;

public class HttpConnStateListenerPipe extends AbstractPipe<HttpConnStateListener> implements
        HttpConnStateListener {

    @Override
    public void onRequestSuccess() {
        synchronized (mListeners) {
            for (HttpConnStateListener listener : mListeners) {
                listener.onRequestSuccess();
            }
        }
    }

    @Override
    public void onDownloadFinish(File file) {
        synchronized (mListeners) {
            for (HttpConnStateListener listener : mListeners) {
                listener.onDownloadFinish(file);
            }
        }
    }

    @Override
    public void onConnectionFailed() {
        synchronized (mListeners) {
            for (HttpConnStateListener listener : mListeners) {
                listener.onConnectionFailed();
            }
        }
    }

}
