/*
 * Base class for listener fan-out pipes: it holds the listeners of type T, and subclasses iterate
 * over them to forward each callback. Every change to the list locks on the list itself, which is
 * the same lock the subclasses hold while calling listeners.
 */
package net.valvato.framework.statusmonitor;

import java.util.ArrayList;

public abstract class AbstractPipe<T> {

    protected final ArrayList<T> mListeners = new ArrayList<T>();

    /**
     * 如果指定的监听类已存在则不做任何操作
     */
    public void registerListener(T listener) {
        // Null throws IllegalArgumentException; a listener that is already present (by equals) is
        // not added again, so it gets one call per event.
        if (listener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }

        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    /**
     * 如果指定的监听类不存在则抛出异常
     * 
     * @throws IllegalStateException
     */
    public void unregisterListener(T listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (mListeners) {
            // Removal uses equals; an unknown listener throws IllegalStateException, which reaches
            // callers of StatusMonitor.unRegisterListener.
            int index = mListeners.indexOf(listener);
            if (index == -1) {
                throw new IllegalStateException("Listener " + listener + " was not registered.");
            } else {
                mListeners.remove(index);
            }
        }
    }

    public void unregisterAll() {
        synchronized (mListeners) {
            mListeners.clear();
        }
    }

    /**
     * 注册的监听对象的数量
     */
    public int size() {
        return mListeners.size();
    }

}
