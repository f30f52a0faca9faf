/*
 * No-argument notification that subscriptions changed, carrying no details.
 */
package net.valvato.retie.listener;

public interface OnSubscriptionChangedListener {

	public void onSubscriptionChanged();
	
}
