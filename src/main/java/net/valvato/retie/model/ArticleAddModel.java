/*
 * Turns a response string into a model carrying a tId and a single parsed article, filling them
 * from the inherited result object only when the inherited code is zero.
 */
package net.valvato.retie.model;

import net.valvato.retie.model.submodel.ArticleItem;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleAddModel extends BaseModel {
	private static final long serialVersionUID = 8547108091419623777L;
	private int mTId;	
	private ArticleItem mArticle;	

	public ArticleAddModel(String jsonStr) {
		super(jsonStr);
	}


    public static ArticleAddModel parseJson(String jsonStr) throws JSONException{
        ArticleAddModel model = null;
        if (jsonStr != null) {
        	model = new ArticleAddModel(jsonStr);
        	model.mJson = jsonStr;
            // A nonzero code still yields a model, with mTId 0 and mArticle null; only null input
            // returns null.
            if(model.mCode == 0) {
            	model.mTId = model.mRes.optInt("tId", 0);
            	JSONObject articleObject = model.mRes.optJSONObject("article");
            	if (articleObject != null) {
            		model.mArticle = ArticleItem.parseJson(articleObject, model.mExt);
            	}
            }
        }
        return model;
    }
	
    public int getTId() {
    	return mTId;
    }
    
    public ArticleItem getArticle() {
    	return mArticle;
    }
}
