/*
 * Parses the subscribed-sites list from a response. On code 0 it reads ext, then turns each entry
 * of the "sites" array into a SiteItem that is marked as followed whatever the JSON says. A null
 * body gives null.
 */
package net.valvato.retie.model;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.SiteItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 
 * @function 我的订阅页
 */
public class SubscriptionMyModel extends BaseModel {

	private static final long serialVersionUID = 3723070530240983955L;

	// 站点列表
	private ArrayList<SiteItem> mSites;

	public SubscriptionMyModel(String responseBody) {
		super(responseBody);
	}

	public static SubscriptionMyModel parseJson(String responseBody)
			throws JSONException {
		SubscriptionMyModel subscriptionMy = null;
		if (responseBody != null) {
			subscriptionMy = new SubscriptionMyModel(responseBody);
			if (subscriptionMy.mCode == 0) {
				// ext is read before the loop because every SiteItem is parsed with it.
				subscriptionMy.mExt = subscriptionMy.mRes.optString("ext", "");
				JSONArray jarray = subscriptionMy.mRes.optJSONArray("sites");
				if (jarray != null) {
					// mSites stays null when "sites" is missing or not an array, but it is an
					// empty list for an empty array.
					subscriptionMy.mSites = new ArrayList<SiteItem>();
					for (int i = 0; i < jarray.length(); i++) {
						JSONObject jObj = jarray.getJSONObject(i);
						SiteItem site = SiteItem.parseJson(jObj,
								subscriptionMy.mExt);
						site.setFollowed(true);
						subscriptionMy.mSites.add(site);
					}
				}
			}
		}
		return subscriptionMy;
	}

	public ArrayList<SiteItem> getSites() {
		return mSites;
	}

}
