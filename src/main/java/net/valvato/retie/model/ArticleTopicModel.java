/*
 * Parses a topic page into header data (subject, image and its size, summary, title name, posting
 * permission, sort, current marker) and a list of topic-type sections. Each section is built by
 * TopicArticlesModel from the same ext and stamped with the page-level sort.
 */
package net.valvato.retie.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleTopicModel extends BaseModel {
	private static final long serialVersionUID = 3299592266803286720L;
	private int mTid;
	private String mSubject;
	private String mImageUrl;
	private int mImageWidth;
	private int mImageHeight;
	private String mSummary;
	private String mTitleName;
	private boolean mAllowPosted;
	private int mSort;
	private String mCurrent;
	private ArrayList<TopicArticlesModel> mTopics;

	public ArticleTopicModel(String jsonStr) {
		super(jsonStr);
	}

	/**
	 * Null input returns null at once; a nonzero code returns a model with default fields and a
	 * null topic list.
	 */
	public static ArticleTopicModel parseJson(String jsonStr)
			throws JSONException {
		ArticleTopicModel model = null;
		if (jsonStr == null)
			return model;
		model = new ArticleTopicModel(jsonStr);
		if (model.mCode == 0) {
			model.mTid = model.mRes.optInt("tId", 0);
			model.mSubject = model.mRes.optString("subject", "");
			model.mImageUrl = model.mRes.optString("imageURL", "");
			model.mImageWidth = model.mRes.optInt("imageWidth", 0);
			model.mImageHeight = model.mRes.optInt("imageHeight", 0);
			model.mSummary = model.mRes.optString("summary", "");
			model.mExt = model.mRes.optString("ext", "");
			model.mTitleName = model.mRes.optString("titleName", "");
			// Posting is allowed only when allowPosted is exactly 1.
			model.mAllowPosted = model.mRes.optInt("allowPosted", 0) == 1;
			// Defaults to 1 when sort is missing, and that value is then pushed into every topic
			// section.
			model.mSort = model.mRes.optInt("sort", 1);
			model.mCurrent = model.mRes.optString("current", "");
			JSONArray topicArray = model.mRes.optJSONArray("topicTypes");
			// mTopics stays null without topicTypes and is empty for an empty array.
			if (topicArray != null) {
				model.mTopics = new ArrayList<TopicArticlesModel>();
			}
			for (int i = 0; topicArray != null && i < topicArray.length(); i++) {
				JSONObject object = topicArray.getJSONObject(i);
				TopicArticlesModel item = TopicArticlesModel.parseJson(object,
						model.mExt);
				// Copies the page sort into the section, e.g. a page sort of 2 gives each section
				// a sort of 2.
				item.setSort(model.mSort);
				model.mTopics.add(item);
			}
		}
		return model;
	}

	public int getTid() {
		return mTid;
	}

	public String getSubject() {
		return mSubject;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	public int getImageWidth() {
		return mImageWidth;
	}

	public int getImageHeight() {
		return mImageHeight;
	}

	public ArrayList<TopicArticlesModel> getTopics() {
		return mTopics;
	}

	public String getSummary() {
		return mSummary;
	}

	public String getTitleName() {
		return mTitleName;
	}

	public boolean getAllowPosted() {
		return mAllowPosted;
	}

	public int getSort() {
		return mSort;
	}
	
	public String getCurrent() {
		return mCurrent;
	}
}
