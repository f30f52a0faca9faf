/*
 * Parses a site search result. On code 0 it keeps the current tag string and ext, and converts
 * each "sites" entry into a SiteItem that shares that ext. A null body gives null, and a non-zero
 * code gives an instance with no sites.
 */
package net.valvato.retie.model;

import java.util.ArrayList;

import net.valvato.framework.tools.DEBUG;
import net.valvato.retie.model.submodel.SiteItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @function 根据查询条件查询订阅结果
 * 
 */
public class SubscriptionSearchModel extends BaseModel {

	private static final long serialVersionUID = -1020490092843069583L;

	// 查询当前拼音TAG
	private String mCurrent;

	// 站点列表
	private ArrayList<SiteItem> mSites;

	public SubscriptionSearchModel(String responseBody) {
		super(responseBody);
	}

	public static SubscriptionSearchModel parseJson(String responseBody)
			throws JSONException {
		// Logs the raw body, including null, before any check.
		DEBUG.i("=====SubscriptionSearchModel====" + responseBody);
		SubscriptionSearchModel search = null;
		if (responseBody != null) {
			search = new SubscriptionSearchModel(responseBody);
			if (search.mCode == 0) {
				search.mCurrent = search.mRes.optString("current", "");
				search.mExt = search.mRes.optString("ext", "");
				JSONArray jarray = search.mRes.optJSONArray("sites");
				if (jarray != null) {
					search.mSites = new ArrayList<SiteItem>();
					for (int i = 0; i < jarray.length(); i++) {
						// getJSONObject throws JSONException if an entry is not an object, which
						// aborts the whole parse.
						JSONObject jObj = jarray.getJSONObject(i);
						SiteItem site = SiteItem.parseJson(jObj, search.mExt);
						search.mSites.add(site);
					}
				}
			}
		}
		return search;
	}

	public String getCurrent() {
		return mCurrent;
	}

	public ArrayList<SiteItem> getSites() {
		return mSites;
	}
}
