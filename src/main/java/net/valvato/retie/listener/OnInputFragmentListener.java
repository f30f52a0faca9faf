/*
 * Single no-argument callback, OnInputCancel, for an input fragment's cancel event.
 */
package net.valvato.retie.listener;

public interface OnInputFragmentListener {   
	public void OnInputCancel();
}
