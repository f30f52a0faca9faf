/*
 * Builds one topic block from a JSON object taken from a larger response: its title, the
 * ArticleItem list from "articles", and a sort value that setSort pushes down to every article.
 */
package net.valvato.retie.model;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.ArticleItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicArticlesModel extends BaseModel {

    private static final long serialVersionUID = 5670305717529752171L;
    // 专题标题
    private String mTitle;
    // 专题下文章列表
    private ArrayList<ArticleItem> mArticles;
    // 排序值
    private int mSort;

	public static TopicArticlesModel parseJson(JSONObject jObj, String ext)
			throws JSONException {
		TopicArticlesModel topicArticles = null;
		if (jObj != null) {
			// Uses the no-argument constructor, so no response code is parsed here; ext comes from
			// the caller.
			topicArticles = new TopicArticlesModel();
			topicArticles.mExt = ext;
			topicArticles.mTitle = jObj.optString("title", "");
			JSONArray jarray = jObj.optJSONArray("articles");
			if (jarray != null) {
				topicArticles.mArticles = new ArrayList<ArticleItem>();
				for (int i = 0; i < jarray.length(); i++) {
					JSONObject article = jarray.getJSONObject(i);
					ArticleItem item = ArticleItem.parseJson(article,
							topicArticles.mExt);
					topicArticles.mArticles.add(item);
				}
			}
		}
		return topicArticles;
	}

    public String getTitle() {
        return mTitle;
    }

    public ArrayList<ArticleItem> getArticles() {
        return mArticles;
    }

    /**
     * Copies the sort value into each article as well. mArticles must be non-null, which holds
     * only when the object had an "articles" array.
     */
    protected void setSort(int sort) {
        mSort = sort;
        for (ArticleItem article : mArticles) {
            article.setSort(sort);
        }
    }

    public int getSort() {
        return mSort;
    }
}
