/*
 * Callback passing a current position and a target position as two integers.
 */
package net.valvato.retie.listener;

public interface OnUpdateSortListener {


	public void onUpdateChange(int currentPosition, int TargetPosition);
	
}
