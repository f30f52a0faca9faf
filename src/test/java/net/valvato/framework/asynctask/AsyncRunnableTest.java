/*
 * Checks under Robolectric that an AsyncRunnable calls onPreExecute before execute returns, runs
 * doInBackground off the main thread, and then delivers the error raised with handleError and
 * after it the result, both on the main looper. The same task object then runs a second time,
 * started from a plain thread without a Looper, and its callbacks must still land on the main
 * thread. Events collect in a shared list while the test pumps the main looper until they arrive.
 */
package net.valvato.framework.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AsyncRunnableTest {

    private final List<String> mEvents = new ArrayList<String>();
    /**
     * Captured once, so that each callback can compare its current thread with the main looper's
     * thread.
     */
    private final Thread mMain = Looper.getMainLooper().getThread();

    private final AsyncRunnable<Void, String> mTask = new AsyncRunnable<Void, String>(0) {

        @Override
        protected void onPreExecute() {
            record("pre");
        }

        @Override
        protected String doInBackground() {
            assertNotSame(mMain, Thread.currentThread());
            // An error is raised in the middle of the work, so the test can see the failure
            // callback arrive on the main thread ahead of onPostExecute.
            handleError("e1");
            return "r";
        }

        @Override
        protected void onProgressFailed(String errorCode) {
            assertSame(mMain, Thread.currentThread());
            record("failed:" + errorCode);
        }

        @Override
        protected void onPostExecute(String result) {
            assertSame(mMain, Thread.currentThread());
            record("post:" + result);
        }
    };

    private void record(String event) {
        // Locked because the second run records "pre" on the starter thread while awaitEvents
        // reads the list on the main thread.
        synchronized (mEvents) {
            mEvents.add(event);
        }
    }

    /** Runs the main looper until count events are recorded, for at most 5 seconds. */
    private void awaitEvents(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            // Idling runs the callbacks posted to the main looper; without it they would stay
            // queued and no event past "pre" would appear.
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (mEvents) {
                // On timeout the method just returns, and the assertEquals that follows then shows
                // which events are missing.
                if (mEvents.size() >= count) {
                    return;
                }
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void runsOnAWorkerAndReportsOnTheMainThreadAgainAndFromAnyThread() throws Exception {
        mTask.execute();
        // Only "pre" is present here, which proves onPreExecute ran inside execute and nothing
        // else had been delivered yet.
        assertEquals(Arrays.asList("pre"), mEvents);
        awaitEvents(3);
        assertEquals(Arrays.asList("pre", "failed:e1", "post:r"), mEvents);

        // The same instance runs again, started from a thread without a Looper.
        Thread starter = new Thread(new Runnable() {

            @Override
            public void run() {
                mTask.execute();
            }
        });
        starter.start();
        // join waits up to 5 seconds for the starter to call execute; awaitEvents then expects
        // three more events, six in total.
        starter.join(5000);
        awaitEvents(6);
        assertEquals(Arrays.asList("pre", "failed:e1", "post:r", "pre", "failed:e1", "post:r"), mEvents);
    }
}
