/*
 * Holds the result of a subscribe or unsubscribe request: the site id, name and followed flag.
 * These are read from the result object only when the response code is 0, or are built directly
 * from a name and flag. A null body gives null.
 */
package net.valvato.retie.model;

import org.json.JSONException;

/**
 * 
 * @function 添加订阅/取消订阅返回
 * 
 */
public class SubscriptionModel extends BaseModel {

	private static final long serialVersionUID = -1278057992786110045L;

	// 站点id
	private int mSiteId;

	// 站点名称
	private String mSiteName;

	// 是否订阅
	private boolean mFollowed;

	public SubscriptionModel(String responseBody) {
		super(responseBody);
	}

	/**
	 * Builds an instance without a response body, so the site id stays 0.
	 */
	public SubscriptionModel(String siteName, boolean isFollowed) {
		super();
		this.mSiteName = siteName;
		this.mFollowed = isFollowed;
	}

	public static SubscriptionModel parseJson(String responseBody)
			throws JSONException {
		SubscriptionModel subscription = null;
		if (responseBody != null) {

			subscription = new SubscriptionModel(responseBody);

			if (subscription.mCode == 0) {
				subscription.mSiteId = subscription.mRes.optInt("sId", 0);
				subscription.mSiteName = subscription.mRes.optString("sName",
						"");
				// Only the value 1 counts as followed; a missing key defaults to 0, so 2 and an
				// absent key both give false.
				subscription.mFollowed = subscription.mRes.optInt("followed", 0) == 1 ? true
						: false;
				subscription.mExt = subscription.mRes.optString("ext", "");
			}
		}
		return subscription;
	}

	public int getSiteId() {
		return mSiteId;
	}

	public String getSiteName() {
		return mSiteName;
	}

	public boolean isFollowed() {
		return mFollowed;
	}

	public void setFollowed(boolean isFollowed) {
		this.mFollowed = isFollowed;
	}

}
