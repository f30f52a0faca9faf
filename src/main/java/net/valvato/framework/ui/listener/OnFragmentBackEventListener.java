package net.valvato.framework.ui.listener;

/**
 * Back event of a screen.
 */
public interface OnFragmentBackEventListener {

    /**
     * @return true if the event was consumed.
     */
    public boolean onBackEvent();
}
