/*
 * Callback pair, with one method for each sliding-menu side being opened.
 */
package net.valvato.retie.listener;

public interface OnSlidingMenuOpenListener {
	 public void OnLeftSideOpen();
	 public void OnRightSideOpen();
}
