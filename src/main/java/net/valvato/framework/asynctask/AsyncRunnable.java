package net.valvato.framework.asynctask;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A background task like AsyncTask, except that execute() may be called from any thread and the
 * same instance may be executed again. onPreExecute runs on the calling thread, doInBackground
 * on a worker thread, and onPostExecute (also with a null result) and onProgressFailed on the
 * main thread.
 */
public abstract class AsyncRunnable<Params, Result> {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AsyncRunnable");
            // Workers must not keep the process alive.
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final int mDelay;

    public AsyncRunnable() {
        this(0);
    }

    /**
     * @param delay milliseconds the worker waits before doInBackground; 0 starts it at once.
     */
    public AsyncRunnable(int delay) {
        mDelay = delay;
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground();

    protected void onPostExecute(Result result) {
    }

    protected void onProgressFailed(String errorCode) {
    }

    /**
     * Called from doInBackground: onProgressFailed(errorCode) follows on the main thread, before
     * onPostExecute.
     */
    protected void handleError(final String errorCode) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                onProgressFailed(errorCode);
            }
        });
    }

    public void execute() {
        onPreExecute();
        EXECUTOR.execute(new Runnable() {

            @Override
            public void run() {
                if (mDelay > 0) {
                    try {
                        Thread.sleep(mDelay);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                final Result result = doInBackground();
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
    }
}
