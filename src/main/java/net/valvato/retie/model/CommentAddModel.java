/*
 * Reads the reply to posting a comment: when the code is 0, the ids, comment text, avatar and ext
 * come out of res, each defaulting to 0 or an empty string when its key is absent.
 */
package net.valvato.retie.model;

import org.json.JSONException;

public class CommentAddModel extends BaseModel {
	private static final long serialVersionUID = -6978468130291192865L;
	private int mCId;
	private int mSId;
	private int mAId;
	private int mCommentId;
	private String mContent;
	private String mAvatar;

	public CommentAddModel(String json) {
		super(json);
	}

	public static CommentAddModel parseJson(String json) throws JSONException {
		CommentAddModel model = null;
		if (json != null) {
			model = new CommentAddModel(json);
			// A nonzero code leaves the ids at 0 and the strings null rather than the empty
			// defaults.
			if (model.mCode == 0) {
				model.mCId = model.mRes.optInt("cId", 0);
				model.mSId = model.mRes.optInt("sId", 0);
				model.mAId = model.mRes.optInt("aId", 0);
				model.mCommentId = model.mRes.optInt("commentId", 0);
				model.mContent = model.mRes.optString("content", "");
				// The avatar is taken from the qLogo key.
				model.mAvatar = model.mRes.optString("qLogo", "");
				model.mExt = model.mRes.optString("ext", "");
			}
		}
		return model;
	}

	public int getCId() {
		return mCId;
	}

	public int getSId() {
		return mSId;
	}

	public int getAId() {
		return mAId;
	}

	public int getCommentId() {
		return mCommentId;
	}

	public String getContent() {
		return mContent;
	}

	public String getAvatar() {
		return mAvatar;
	}

}
