package net.valvato.framework.timelooper;

/**
 * TimeLooper's alarm, delivered on the main thread.
 */
public interface TimeLoopListener {

    public void onAlarm();
}
