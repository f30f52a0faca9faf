/*
 * Parses a comment page: when the code is 0 it copies the ids, paging marker, subject, post time,
 * favorite flag and counts out of res, then builds a CommentItem for each commentsRecently entry,
 * handing each the ext string. setCommentNum lets callers change the count after parsing without
 * touching the stored JSON.
 */
package net.valvato.retie.model;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.CommentItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListModel extends BaseModel {
	private static final long serialVersionUID = -5172261087336382112L;
	private int mAId;
	private int mCnId;
	private int mSId;
	private String mSName;
	private String mCurrent;
	private int mTotal;
	private String mSubject;
	private long mPosted;
	private boolean isFavorite;
	private ArrayList<CommentItem> mComments;
	private int mCommentNum;

	public CommentListModel(String json) {
		super(json);
	}

	public static CommentListModel parseJson(String json) throws JSONException {
		CommentListModel model = null;
		if (json != null) {
			model = new CommentListModel(json);
			if (model.mCode == 0) {
				model.mJson = json;
				model.mAId = model.mRes.optInt("aId", 0);
				model.mCnId = model.mRes.optInt("cnId", 0);
				model.mSId = model.mRes.optInt("sId", 0);
				model.mSName = model.mRes.optString("sName", "");
				model.mCurrent = model.mRes.optString("current", "");
				model.mTotal = model.mRes.optInt("total", 0);
				model.mSubject = model.mRes.optString("subject", "");
				model.mPosted = model.mRes.optLong("posted", 0L);
				// Only the integer 1 sets the flag; 0, 2 or a missing key all give false.
				model.isFavorite = model.mRes.optInt("isFavorite", 0) == 1 ? true
						: false;
				model.mCommentNum = model.mRes.optInt("commentNum", 0);
				// Each CommentItem built below receives this ext value.
				model.mExt = model.mRes.optString("ext", "");
				JSONArray comments = model.mRes.optJSONArray("commentsRecently");
				// A list once the code is 0, empty when commentsRecently is missing, so
				// getComments is null only after a nonzero code.
				model.mComments = new ArrayList<CommentItem>();
				for (int i = 0; comments != null && i < comments.length(); i++) {
					// getJSONObject throws JSONException, abandoning the whole parse, if an entry
					// is not an object.
					JSONObject comm = comments.getJSONObject(i);
					CommentItem item = CommentItem.parseJson(comm, model.mExt);
					model.mComments.add(item);
				}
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

	public String getCurrent() {
		return mCurrent;
	}

	public int getTotal() {
		return mTotal;
	}

	public String getSubject() {
		return mSubject;
	}

	public long getPosted() {
		return mPosted;
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public ArrayList<CommentItem> getComments() {
		return mComments;
	}

	public int getCommentNum() {
		return mCommentNum;
	}

	public void setCommentNum(int mCommentNum) {
		this.mCommentNum = mCommentNum;
	}

}
