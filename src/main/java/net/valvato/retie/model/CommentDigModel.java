/*
 * Reads the reply to a comment dig, taking the three ids and the commentDigs count from res when
 * the code is 0, with 0 for absent keys.
 */
package net.valvato.retie.model;

import org.json.JSONException;

public class CommentDigModel extends BaseModel {
	private static final long serialVersionUID = 368427967295600277L;
	private int mSId;
	private int mAId;
	private int mCId;
	private int mCommentDigs;

	public CommentDigModel(String json) {
		super(json);
	}

	public static CommentDigModel parseJson(String json) throws JSONException {
		CommentDigModel model = null;
		if (json != null) {
			model = new CommentDigModel(json);
			// A nonzero code leaves every count at 0.
			if (model.mCode == 0) {
				model.mCId = model.mRes.optInt("cId", 0);
				model.mSId = model.mRes.optInt("sId", 0);
				model.mAId = model.mRes.optInt("aId", 0);
				model.mCommentDigs = model.mRes.optInt("commentDigs", 0);
				model.mExt = model.mRes.optString("ext", "");
			}
		}
		return model;
	}

	public int getSId() {
		return mSId;
	}

	public int getAId() {
		return mAId;
	}

	public int getCId() {
		return mCId;
	}

	public int getCommentDigs() {
		return mCommentDigs;
	}

	/**
	 * Returns the same field as getCommentDigs.
	 */
	public int getmCommentDigs() {
		return mCommentDigs;
	}

}
