/*
 * Parses the followed-channel reply into three ChannelItem lists, accepting either a full envelope
 * or a bare res object, as IndexStartModel passes from its nested block. Lists are filled only
 * when the code is 0, and each one stays null when its key is absent.
 */
package net.valvato.retie.model;

import java.io.Serializable;
import java.util.ArrayList;

import net.valvato.retie.model.submodel.ChannelItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelMyFollowModel extends BaseModel implements Serializable {
	private static final long serialVersionUID = -1964071018539659908L;
	private int mVersion;
	private ArrayList<ChannelItem> mChannels;
	private ArrayList<ChannelItem> mMyfollow;
	private ArrayList<ChannelItem> mRecommend;

	public ChannelMyFollowModel(String json) {
		super(json);
	}

	public ChannelMyFollowModel() {
	}

	/**
	 * Throws JSONException if the text is not a JSON object or a list entry is not an object.
	 * Example: {"myfollow":[{..},{..}]} has no code key, so mCode becomes 0, getMyfollow() holds 2
	 * items and the other two lists stay null.
	 */
	public static ChannelMyFollowModel parseJson(String json)
			throws JSONException {
		ChannelMyFollowModel model = null;
		if (json != null) {
			// A top-level "code" key selects the envelope path. Otherwise the whole text becomes
			// mRes and counts as success.
			JSONObject parsed = new JSONObject(json);
			if (parsed.has("code")) {
				model = new ChannelMyFollowModel(json);
			} else {
				// The no-arg constructor stores no text, so getJson returns null on this path.
				model = new ChannelMyFollowModel();
				model.mRes = parsed;
				model.mCode = 0;
			}
			// A nonzero envelope code skips all three lists, leaving them null.
			if (model.mCode == 0) {
				JSONObject object;
				JSONArray channelsArray = model.mRes.optJSONArray("channels");
				if (channelsArray != null) {
					model.mChannels = new ArrayList<ChannelItem>();
					for (int i = 0; i < channelsArray.length(); i++) {
						object = channelsArray.getJSONObject(i);
						ChannelItem item = ChannelItem.parseJson(object);
						model.mChannels.add(item);
					}
				}

				JSONArray myfollowArray = model.mRes.optJSONArray("myfollow");
				if (myfollowArray != null) {
					model.mMyfollow = new ArrayList<ChannelItem>();
					for (int i = 0; i < myfollowArray.length(); i++) {
						object = myfollowArray.getJSONObject(i);
						ChannelItem item = ChannelItem.parseJson(object);
						model.mMyfollow.add(item);
					}
				}

				JSONArray recommendArray = model.mRes.optJSONArray("recommend");
				if (recommendArray != null) {
					model.mRecommend = new ArrayList<ChannelItem>();
					for (int i = 0; i < recommendArray.length(); i++) {
						object = recommendArray.getJSONObject(i);
						ChannelItem item = ChannelItem.parseJson(object);
						model.mRecommend.add(item);
					}
				}

			}
		}
		return model;
	}

	public int getVersion() {
		return mVersion;
	}

	public ArrayList<ChannelItem> getChannels() {
		return mChannels;
	}

	public ArrayList<ChannelItem> getMyfollow() {
		return mMyfollow;
	}

	public ArrayList<ChannelItem> getRecommend() {
		return mRecommend;
	}
}
