/*
 * Parses the user's own comment list: when the code is 0 it reads the paging marker and ext, then
 * turns each data entry into a CommentItem that receives that ext.
 */
package net.valvato.retie.model;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.CommentItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCommentsModel extends BaseModel {
	private static final long serialVersionUID = 5570731392267376125L;
	private String mCurrent;
	private ArrayList<CommentItem> mComments;

	public MyCommentsModel(String json) {
		super(json);
		// Built in the constructor, so getComments gives an empty list rather than null even for a
		// failed code.
		mComments = new ArrayList<CommentItem>();
	}

	public String getCurrent() {
		return mCurrent;
	}

	public ArrayList<CommentItem> getComments() {
		return mComments;
	}

	public static MyCommentsModel parseJson(String json) throws JSONException {
		MyCommentsModel model = null;
		if (json != null) {
			model = new MyCommentsModel(json);
			if (model.mCode == 0) {
				model.mCurrent = model.mRes.optString("current", "");
				model.mExt = model.mRes.optString("ext", "");
				JSONArray dataArray = model.mRes.optJSONArray("data");
				for (int i = 0; dataArray != null && i < dataArray.length(); i++) {
					// A non-object entry throws JSONException out of parseJson.
					JSONObject object = dataArray.getJSONObject(i);
					CommentItem item = CommentItem.parseJson(object,
							model.mExt);
					model.mComments.add(item);
				}
			}
		}
		return model;
	}

}
