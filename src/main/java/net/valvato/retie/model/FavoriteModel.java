/*
 * Parses a favorite reply whose res is itself the article, building one ArticleItem from the whole
 * res object with its ext when the code is 0; otherwise getArticle returns null.
 */
package net.valvato.retie.model;

import net.valvato.retie.model.submodel.ArticleItem;

import org.json.JSONException;

public class FavoriteModel extends BaseModel {
	private static final long serialVersionUID = -1439588127892190099L;
	private ArticleItem mArticle;

	public FavoriteModel(String json) {
		super(json);
	}

	public static FavoriteModel parseJson(String json) throws JSONException {
		FavoriteModel model = null;
		if (json != null) {
			model = new FavoriteModel(json);
			if (model.mCode == 0) {
				model.mExt = model.mRes.optString("ext", "");
				model.mArticle = ArticleItem.parseJson(model.mRes, model.mExt);
			}
		}
		return model;
	}

	public ArticleItem getArticle() {
		return mArticle;
	}
}
