/*
 * Parses every site under one subscription category. On code 0 it reads the category id and name,
 * the current tag and ext, then builds the SiteItem list from "sites" and hands each item the ext.
 * Missing scalar keys fall back to 0 or an empty string.
 */
package net.valvato.retie.model;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.SiteItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @function 订阅分类下的所有站点
 * 
 */
public class SubscriptionSitesModel extends BaseModel {

	private static final long serialVersionUID = 8014809373913288434L;

	// 分类Id
	private int mCategoryId;

	// 分类名
	private String mCategoryName;

	// 站点列表
	private ArrayList<SiteItem> mSites;

	// 分类拼音TAG
	private String mCurrent;

	public SubscriptionSitesModel(String responseBody) {
		super(responseBody);
	}

	public static SubscriptionSitesModel parseJson(String responseBody)
			throws JSONException {
		SubscriptionSitesModel category = null;
		if (responseBody != null) {
			category = new SubscriptionSitesModel(responseBody);
			if (category.mCode == 0) {
				category.mCategoryId = category.mRes.optInt("categoryId", 0);
				category.mCategoryName = category.mRes.optString("categoryName",
						"");
				category.mCurrent = category.mRes.optString("current", "");
				// ext must be set before the loop, since each SiteItem.parseJson call receives it.
				category.mExt = category.mRes.optString("ext", "");
				JSONArray jarray = category.mRes.optJSONArray("sites");
				if (jarray != null) {
					// A missing "sites" key leaves mSites null, so getSites() can return null even
					// on code 0.
					category.mSites = new ArrayList<SiteItem>();
					for (int i = 0; i < jarray.length(); i++) {
						JSONObject jObj = jarray.getJSONObject(i);
						SiteItem site = SiteItem.parseJson(jObj, category.mExt);
						category.mSites.add(site);
					}
				}
			}
		}
		return category;
	}

	public int getCategoryId() {
		return mCategoryId;
	}

	public String getCategoryName() {
		return mCategoryName;
	}

	public ArrayList<SiteItem> getSites() {
		return mSites;
	}

	public String getCurrent() {
		return mCurrent;
	}
}
