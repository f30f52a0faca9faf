/*
 * Callback contract receiving a channel id and its name when notified.
 */
package net.valvato.retie.listener;

public interface OnChannelChangedListener {
	public void channelChanged(int channelId, String channelName);
}
