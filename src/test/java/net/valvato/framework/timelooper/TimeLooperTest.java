/*
 * Checks TimeLooper's single alarm on the main looper: initLooper registers a listener that counts
 * firings, startLoop(seconds) schedules one firing, a later startLoop replaces the pending one,
 * and endLoop cancels it. Time moves only through idleFor.
 */
package net.valvato.framework.timelooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeLooperTest {

    private int mAlarms = 0;

    private void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void eachStartReplacesThePendingAlarmAndEndCancelsIt() {
        TimeLooper.initLooper(new TimeLoopListener() {

            @Override
            public void onAlarm() {
                mAlarms++;
            }
        });
        TimeLooper.startLoop(10);
        // This replaces the 10 s alarm, so the only pending alarm is due at 20 s.
        TimeLooper.startLoop(20);
        // At 15 s the 10 s alarm would already have fired; at 25 s the 20 s alarm has fired.
        idleFor(15);
        assertEquals("the 10 s alarm was replaced", 0, mAlarms);
        idleFor(10);
        assertEquals(1, mAlarms);
        // A further 100 s brings no second firing, so startLoop schedules just once.
        idleFor(100);
        assertEquals("one-shot", 1, mAlarms);

        TimeLooper.startLoop(5);
        // endLoop runs before the 5 s alarm is due, so the count stays at 1.
        TimeLooper.endLoop();
        idleFor(10);
        assertEquals(1, mAlarms);
    }
}
