/*
 * Parses the subscription category reply, reading ext and then one CategoryItem per categories
 * entry when the envelope code is 0.
 */
package net.valvato.retie.model;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.CategoryItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionCategoriesModel extends BaseModel {
	private static final long serialVersionUID = 9207813644270890813L;
	/**
	 * Stays null unless the code is 0 and the reply carries a categories array; an empty array
	 * gives an empty list.
	 */
	private ArrayList<CategoryItem> mCategories = null;

	public SubscriptionCategoriesModel(String json) {
		super(json);
	}

	public static SubscriptionCategoriesModel parseJson(String json)
			throws JSONException {
		SubscriptionCategoriesModel model = null;
		if (json != null) {
			model = new SubscriptionCategoriesModel(json);
			if (model.mCode == 0) {

				model.mExt = model.mRes.optString("ext", "");
				JSONArray array = model.mRes.optJSONArray("categories");
				if (array != null) {
					model.mCategories = new ArrayList<CategoryItem>();
					JSONObject object;
					for (int i = 0; i < array.length(); i++) {
						// A non-object entry makes getJSONObject throw, abandoning the whole
						// parse.
						object = array.getJSONObject(i);
						CategoryItem item = CategoryItem.parseJson(object);
						model.mCategories.add(item);
					}
				}
			}
		}
		return model;
	}

	public ArrayList<CategoryItem> getCategories() {
		return mCategories;
	}

}
