/*
 * Single no-argument callback, OnSubsCenterBack, that passes no data.
 */
package net.valvato.retie.listener;

public interface OnSubsCenterBackListener { 
	public void OnSubsCenterBack();
}
