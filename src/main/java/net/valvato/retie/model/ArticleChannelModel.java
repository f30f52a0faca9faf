/*
 * Builds a channel page from JSON that is either wrapped with a top-level code or is itself the
 * result object, then reads paging values, a follow flag and two article lists from it. Apart from
 * parseJson, the only mutators are the two reset methods, which zero the total and at-number
 * counts in place. Both lists stay null when their key is absent, so callers must check them
 * before iterating.
 */
package net.valvato.retie.model;

import java.io.Serializable;
import java.util.ArrayList;

import net.valvato.framework.tools.DEBUG;
import net.valvato.retie.model.submodel.ArticleItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleChannelModel extends BaseModel implements Serializable {
	private static final long serialVersionUID = -8531735799116280762L;
	private int mCnId;
    private String mCurrent;//flag
    private ArrayList<ArticleItem> mArticles;
    private ArrayList<ArticleItem> mArticlesTop;
    private long mDateline;
    private int mTotal;
    private int mAtNum; 
    private boolean isFollowed;
    
    /**
     * Used by the unwrapped path in parseJson, which then supplies mRes and mCode itself.
     */
    public ArticleChannelModel() {
    	
    }
    
	public ArticleChannelModel(String jsonStr) {
		super(jsonStr);
	}

    
    /**
     * Returns null only for null input; malformed text throws from the org.json parser before any
     * model is built, and an element of either article array that is not an object throws
     * JSONException from getJSONObject.
     */
    public static ArticleChannelModel parseJson(String jsonStr) throws JSONException{
        ArticleChannelModel model = null;
        if (jsonStr != null) {
        	// Only a top-level "code" key selects the wrapped path.
        	JSONObject json = new JSONObject(jsonStr);
        	if (json.has("code")) {
            	model = new ArticleChannelModel(jsonStr);
        	} else {
        		model = new ArticleChannelModel();
        		model.mRes = json;
        		// Forcing code 0 makes the unwrapped path always take the field-reading branch
        		// below.
        		model.mCode = 0;
        	}
            if(model.mCode == 0) {
            	model.mCnId = model.mRes.optInt("cnId", 0);
            	model.mCurrent = model.mRes.optString("current", "");
            	model.mDateline = model.mRes.optLong("dateline", 0);
            	model.mTotal = model.mRes.optInt("total", 0);
            	model.mAtNum = model.mRes.optInt("atnum", 0);
            	// Read before the loops because each ArticleItem is parsed with this ext value.
            	model.mExt = model.mRes.optString("ext", "");
            	// Any positive followed value counts, e.g. 2 gives true, while 0 or a missing key
            	// gives false.
            	model.isFollowed = model.mRes.optInt("followed", 0) > 0;
    			DEBUG.i("cnID:"+model.mCnId+ "  Current:" + model.mCurrent + "  dateline:" + model.mDateline);
            	JSONArray articlesArray = model.mRes.optJSONArray("articles");
            	// An absent key leaves mArticles null; a present but empty array gives an empty
            	// list.
            	if( articlesArray  != null){
            		model.mArticles = new ArrayList<ArticleItem>();
            	}

            	for (int i = 0; articlesArray != null && i < articlesArray.length(); i++) {
                    JSONObject object = articlesArray.getJSONObject(i);
                    ArticleItem articleItem = ArticleItem.parseJson(object, model.mExt);
                    model.mArticles.add(articleItem);                
            	}
            	
            	//置顶文章
            	JSONArray articlesArrayTop = model.mRes.optJSONArray("articlesTop");
            	if( articlesArrayTop  != null){
            		model.mArticlesTop = new ArrayList<ArticleItem>();
            	}

            	for (int i = 0; articlesArrayTop != null && i < articlesArrayTop.length(); i++) {
                    JSONObject object = articlesArrayTop.getJSONObject(i);
                    ArticleItem articleItem = ArticleItem.parseJson(object, model.mExt);
                    model.mArticlesTop.add(articleItem);                
            	}
            	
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

    public int getTotal() {
		return mTotal;
	}
    
    public void resetTotal() {
		mTotal = 0;
	}

    //@
    public int getAtNum() {
		return mAtNum;
	}
    
    public void resetAtNum() {
		mAtNum = 0;
	}

	public ArrayList<ArticleItem> getArticles() {
        return mArticles;
    }
	
	public ArrayList<ArticleItem> getArticlesTop() {
        return mArticlesTop;
    }

    public long getDateline() {
        return mDateline;
    }
    
    public boolean isFollowed() {
    	return isFollowed;
    }

}
