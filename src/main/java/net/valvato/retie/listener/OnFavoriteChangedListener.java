/*
 * Callback contract with a single no-argument notification that favorites changed.
 */
package net.valvato.retie.listener;

public interface OnFavoriteChangedListener {

	public void onFavoriteChanged();
	
}
