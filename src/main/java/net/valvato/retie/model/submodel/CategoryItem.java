/*
 * Holds a category id and name, parsed from raw text or from a JSON object. A null input gives
 * null, and missing keys give 0 or an empty string.
 */
package net.valvato.retie.model.submodel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * @function 类别项数据模型
 */
public class CategoryItem implements Serializable {

	private static final long serialVersionUID = 8271174013965483231L;

	// 分类id
	private int mCategoryId;

	// 分类名称
	private String mCategoryName;

	/**
	 * The object parser calls this with values that already have their defaults applied.
	 */
	public CategoryItem(int categoryId, String categoryName) {
		this.mCategoryId = categoryId;
		this.mCategoryName = categoryName;
	}

	public static CategoryItem parseJson(String responseBody)
			throws JSONException {
		CategoryItem category = null;
		if (responseBody != null) {
			// Malformed text throws JSONException here; the object overload itself never throws.
			JSONObject jObj = new JSONObject(responseBody);
			category = parseJson(jObj);
		}
		return category;
	}

	public static CategoryItem parseJson(JSONObject jObj) {
		CategoryItem category = null;
		if (jObj != null) {
			category = new CategoryItem(jObj.optInt("categoryId", 0),
					jObj.optString("categoryName", ""));
		}
		return category;
	}

	public int getCategoryId() {
		return mCategoryId;
	}

	public String getCategoryName() {
		return mCategoryName;
	}
}
