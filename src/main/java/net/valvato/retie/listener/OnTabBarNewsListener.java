/*
 * Four callbacks, each passing an integer count for one tab-bar section's news.
 */
package net.valvato.retie.listener;

public interface OnTabBarNewsListener {
	public void OnSettingHasNews(int size);
	public void OnHotHasNews(int size);
	public void OnSubscriptionHasNews(int size);
	public void OnMyHasNews(int size);
}
