/*
 * Parses an article detail response into source, subject, counters, flags, content blocks, two
 * comment lists and share data, all taken from the inherited result object when the inherited code
 * is zero. Only parseJson fills the model; after it, setFavoriteState and addCommentCount are the
 * only mutators, adjusting cached values without any request. The share data lives in an inner
 * ShareItem created with the model, so getShare is never null, though its strings stay null until
 * a successful parse fills them.
 */
package net.valvato.retie.model;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.CommentItem;
import net.valvato.retie.model.submodel.ContentItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleModel extends BaseModel {
	private static final long serialVersionUID = -3107300045599037313L;
	private int mAId;		// 文章ID
	private int mCnId;		// 频道ID
	private int mSId;		// 数源ID
	private int mCommentCount;		// 评论总数	
	private String mSName;	// 数源名称
	private String mSLogo;	// 数源logo
	private String mSubject;// 文章主题
	private long mPosted;		// 发布时间
	private String mSource;		// 来源主体
	private String mSourceUrl;	// 来源连接
	private int mFollows;		// 数源关注数
	private boolean isFollowed;	// 是否已关注
	private boolean isFavorite;	// 是否已收藏
	private int mPraises;		// 点赞次数
	private boolean isPraised;	// 是否已被点赞
	/**
	 * Null when the response has no content array; ContentItem.parseJson gets no ext, unlike the
	 * comment parsers.
	 */
	private ArrayList<ContentItem> mContents;	// 内容
	private ArrayList<CommentItem> mCommentHots;
	private ArrayList<CommentItem> mCommentRecently;
	private String mAuthor;
    private ShareItem mShare = new ShareItem();


	public ArticleModel(String jsonStr) {
		super(jsonStr);
	}


    /**
     * Returns null only for null input; a nonzero code returns a model whose own scalar and list
     * fields keep Java defaults (0, false, null). Throws JSONException when the result lacks a
     * share object or an array element is not an object.
     */
    public static ArticleModel parseJson(String jsonStr) throws JSONException{
        ArticleModel model = null;
        if (jsonStr != null) {
        	model = new ArticleModel(jsonStr);
        	model.mJson = jsonStr;
            if(model.mCode == 0) {
            	model.mAId = model.mRes.optInt("aId", 0);
            	model.mCnId = model.mRes.optInt("cnId", 0);
            	model.mSId = model.mRes.optInt("sId", 0);
            	model.mSName = model.mRes.optString("sName", "");
            	model.mSLogo = model.mRes.optString("sLogo", "");
            	model.mSubject = model.mRes.optString("subject", "");
            	model.mPosted = model.mRes.optLong("posted", 0);
            	// Without a fallback, org.json's optString still yields an empty string for a
            	// missing key, so source and sourceURL are not null after a successful parse.
            	model.mSource = model.mRes.optString("source");
            	model.mSourceUrl = model.mRes.optString("sourceURL");
            	model.mFollows = model.mRes.optInt("sFollows", 0);
            	// Only exactly 1 counts as true for followed, isFavorite and isPraised; e.g.
            	// followed 2 or a missing key gives false.
            	model.isFollowed = model.mRes.optInt("followed", 0) == 1;
            	model.isFavorite = model.mRes.optInt("isFavorite", 0) == 1;
            	model.mPraises = model.mRes.optInt("praises", 0);
            	model.isPraised = model.mRes.optInt("isPraised", 0) == 1;
            	// Read before the comment loops because each CommentItem is parsed with ext.
            	model.mExt = model.mRes.optString("ext", "");
            	
            	JSONArray contentArray = model.mRes.optJSONArray("content");
            	if (contentArray != null) {
            		model.mContents = new ArrayList<ContentItem>();
            	}
                for (int i = 0; contentArray != null && i < contentArray.length(); i++) {
                    JSONObject object = contentArray.getJSONObject(i);
                    ContentItem item = ContentItem.parseJson(object);
                    model.mContents.add(item);
                }
                
            	model.mAuthor = model.mRes.optString("author", "");
            	// Starting value for the counter that addCommentCount later raises locally.
            	model.mCommentCount = model.mRes.optInt("commentNum", 0); 
                JSONArray commentArray = model.mRes.optJSONArray("commentsHot");
            	// Each comment list is null when its key is absent and empty when its array is
            	// empty.
            	if (commentArray != null) {
            		model.mCommentHots = new ArrayList<CommentItem>();
            	}
                for (int i = 0; commentArray != null && i < commentArray.length(); i++) {
                    JSONObject object = commentArray.getJSONObject(i);
                    CommentItem item = CommentItem.parseJson(object, model.mExt);
                    model.mCommentHots.add(item);
                }
                JSONArray commentArrayRe = model.mRes.optJSONArray("commentsRecently");
            	if (commentArrayRe != null) {
            		model.mCommentRecently = new ArrayList<CommentItem>();
            	}
                for (int i = 0; commentArrayRe != null && i < commentArrayRe.length(); i++) {
                    JSONObject object = commentArrayRe.getJSONObject(i);
                    CommentItem item = CommentItem.parseJson(object, model.mExt);
                    model.mCommentRecently.add(item);
                }
                
                // getJSONObject, unlike the opt calls above, throws JSONException when share is
                // missing, so a response without it fails the whole parse even though the other
                // fields were already set.
                JSONObject shareObj = model.mRes.getJSONObject("share");
                // Missing share keys become empty strings rather than null.
                model.mShare.setSubject(shareObj.optString("subject", ""));
                model.mShare.setSummary(shareObj.optString("summary", ""));
                model.mShare.setImage(shareObj.optString("image", ""));
                model.mShare.setUrl(shareObj.optString("url", ""));
            }
        }
        return model;
    }
	
    public int getAId() {
    	return mAId;
    }
    
    public int getCnId() {
    	return mCnId;
    }
    
    public int getSId() {
    	return mSId;
    }
    
    public String getSName() {
    	return mSName;
    }
    
    public String getSLogo() {
    	return mSLogo;
    }
    
    public String getSubject() {
    	return mSubject;
    }
    
    public long getPosted() {
    	return mPosted;
    }
    
    public String getSource() {
    	return mSource;
    }
    
    public String getSourceUrl() {
    	return mSourceUrl;
    }
    
    public int getFollows() {
    	return mFollows;
    }
    
    public boolean isFollowed() {
    	return isFollowed;
    }
    
    public boolean isFavorite() {
    	return isFavorite;
    }
    
    public int getPraises() {
    	return mPraises;
    }

    public boolean isPraised() {
    	return isPraised;
    }
    
    /**
     * Overwrites the parsed isFavorite flag in place; nothing else is updated.
     */
    public void setFavoriteState(boolean isFavorite) {
    	this.isFavorite = isFavorite;
    }
    
    public ArrayList<ContentItem> getContents() {
    	return mContents;
    }
    
    public String getAuthor() {
    	return mAuthor;
    }
    
    public ArrayList<CommentItem> getCommentHots() {
    	return mCommentHots;
    }
    
    public ArrayList<CommentItem> getCommentRecently() {
    	return mCommentRecently;
    }
    
    public int getCommentCount() {
    	return mCommentCount;
    }
    
    /**
     * Raises the cached total by one, e.g. 12 becomes 13; a fresh parse would replace it with the
     * server's commentNum.
     */
    public void addCommentCount(){
    	mCommentCount++;
    }
    
    public ShareItem getShare() {
        return mShare;
    }
    
    /**
     * Plain holder filled field by field by parseJson through its setters; as a non-static inner
     * class, each instance belongs to an enclosing ArticleModel.
     */
    public class ShareItem {
    	private String mSubject;
    	private String mSummary;
    	private String mImage;
    	private String mUrl;
    	
        public String getSubject() {
        	return mSubject;
        }
        
        public void setSubject(String subject) {
        	mSubject =  subject;
        }
        
        public String getSummary() {
        	return mSummary;
        }
        
        public void setSummary(String summary) {
        	mSummary =  summary;
        }
        
        public String getImage() {
        	return mImage;
        }
        
        public void setImage(String image) {
        	mImage =  image;
        }
        
        public String getUrl() {
        	return mUrl;
        }
        
        public void setUrl(String url) {
        	mUrl =  url;
        }
    }
}
