/*
 * Callback receiving the integer index of an item whose edit action was clicked.
 */
package net.valvato.retie.listener;

public interface OnItemEditClickListener {
	public void onItemEditClick(int index);
}
