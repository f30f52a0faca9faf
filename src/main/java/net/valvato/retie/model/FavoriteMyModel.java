/*
 * Parses a page of saved articles: the paging fields come from res and each articles entry becomes
 * an ArticleItem carrying the ext string, all only when the code is 0.
 */
package net.valvato.retie.model;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.ArticleItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteMyModel extends BaseModel {
	private static final long serialVersionUID = -3037269178703805140L;
	private int mCnId;
	private String mCurrent;
	private int mTotal;
	private ArrayList<ArticleItem> mArticles;

	public FavoriteMyModel(String json) {
		super(json);
		// Created in the constructor, so getArticles returns an empty list, not null, even when
		// the code is not 0.
		mArticles = new ArrayList<ArticleItem>();
	}

	public int getCnId() {
		return mCnId;
	}

	public String getCurrent() {
		return mCurrent;
	}

	public int getTotal() {
		return mTotal;
	}

	public ArrayList<ArticleItem> getArticles() {
		return mArticles;
	}

	public static FavoriteMyModel parseJson(String json) throws JSONException {
		FavoriteMyModel model = null;
		if (json != null) {
			model = new FavoriteMyModel(json);
			if (model.mCode == 0) {
				model.mCnId = model.mRes.optInt("cnId", 0);
				model.mCurrent = model.mRes.optString("current", "");
				model.mTotal = model.mRes.optInt("total", 0);
				// Read before the loop so each item receives it.
				model.mExt = model.mRes.optString("ext", "");
				JSONArray articlesArray = model.mRes.optJSONArray("articles");
				// A missing articles array skips the loop; a non-object entry makes getJSONObject
				// throw.
				for (int i = 0; articlesArray != null && i < articlesArray.length(); i++) {
					JSONObject object = articlesArray.getJSONObject(i);
					ArticleItem item = ArticleItem
							.parseJson(object, model.mExt);
					model.mArticles.add(item);
				}
				model.mExt = model.mRes.optString("ext", "");
			}
		}
		return model;
	}

}
