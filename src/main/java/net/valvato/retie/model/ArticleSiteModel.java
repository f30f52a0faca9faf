/*
 * Parses a site's article listing into a follow flag, site name and URL, channel id, a current
 * marker and one article list, reading them from the inherited result object only when the
 * inherited code is zero.
 */
package net.valvato.retie.model;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.ArticleItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleSiteModel extends BaseModel {
	private static final long serialVersionUID = 597074913196842351L;
	private int mCnId;
    private String mCurrent;//flag
    private ArrayList<ArticleItem> mArticles;
    private ArrayList<ArticleItem> mTopArticles;
    private boolean mFollowed;
    private String mSiteName;
    private String mUrl;
    
	public ArticleSiteModel(String jsonStr) {
		super(jsonStr);
	}


    /**
     * Returns null only for null input; a nonzero code returns a model whose article list is still
     * null.
     */
    public static ArticleSiteModel parseJson(String jsonStr) throws JSONException{
        ArticleSiteModel model = null;
        if (jsonStr != null) {
        	model = new ArticleSiteModel(jsonStr);
            if(model.mCode == 0) {
            	// Created before anything is read, so a zero code always yields a non-null list,
            	// empty when the article key is missing.
            	model.mArticles = new ArrayList<ArticleItem>();
            	model.mCnId = model.mRes.optInt("cnId", 0);
            	model.mCurrent = model.mRes.optString("current", "");
            	// Only 1 means followed; any other value or a missing key gives false.
            	model.mFollowed = model.mRes.optInt("followed", 0) == 1;
            	model.mSiteName = model.mRes.optString("sName");
            	model.mUrl = model.mRes.optString("sURL");
            	// Needed before the loop, since every ArticleItem is parsed with ext.
            	model.mExt = model.mRes.optString("ext", "");

            	// The listing is read from the singular key article; a non-object element makes
            	// getJSONObject throw JSONException.
            	JSONArray articlesArray = model.mRes.optJSONArray("article");
            	for (int i = 0; articlesArray != null && i < articlesArray.length(); i++) {
                    JSONObject object = articlesArray.getJSONObject(i);
                    ArticleItem articleItem = ArticleItem.parseJson(object, model.mExt);
                    model.mArticles.add(articleItem);                
            	}
            	model.mExt = model.mRes.optString("ext", "");
            }
        }
        return model;
    }

    public int getCnId() {
        return mCnId;
    }

    public String getCurrent() {
        return mCurrent;
    }

    public ArrayList<ArticleItem> getArticles() {
        return mArticles;
    }
    
    public ArrayList<ArticleItem> getTopArticles() {
        return mTopArticles;
    }

    public boolean isFollowed() {
        return mFollowed;
    }
    
    public String getSiteName() {
        return mSiteName;
    }
    
    public String getURL() {
        return mUrl;
    }

}
