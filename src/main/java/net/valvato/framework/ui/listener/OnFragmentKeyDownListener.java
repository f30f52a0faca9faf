package net.valvato.framework.ui.listener;

/**
 * Lets a fragment take the back key before its activity.
 */
public interface OnFragmentKeyDownListener {

    /**
     * @return true if the key was consumed.
     */
    public boolean onBackKeyDown();
}
