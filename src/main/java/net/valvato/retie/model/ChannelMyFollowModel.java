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
	 * Accepts either a full envelope or a bare res object. Returns null for null input.
	 */
	public static ChannelMyFollowModel parseJson(String json)
			throws JSONException {
		ChannelMyFollowModel obj = null;
		if (json != null) {
			// A top-level "code" key selects the envelope path. Otherwise the whole text becomes
			// mRes and counts as success.
			JSONObject parsed = new JSONObject(json);
			if (parsed.has("code")) {
				obj = new ChannelMyFollowModel(json);
			} else {
				obj = new ChannelMyFollowModel();
				obj.mRes = parsed;
				obj.mCode = 0;
			}
			if (obj.mCode == 0) {
				JSONObject object;
				JSONArray channelsArray = obj.mRes.optJSONArray("channels");
				// Each of the three lists stays null when its key is absent and is empty when the
				// array is empty.
				if (channelsArray != null) {
					obj.mChannels = new ArrayList<ChannelItem>();
					for (int i = 0; i < channelsArray.length(); i++) {
						// getJSONObject throws JSONException when an element is not an object, and
						// that exception leaves this method.
						object = channelsArray.getJSONObject(i);
						ChannelItem item = ChannelItem.parseJson(object);
						obj.mChannels.add(item);
					}
				}

				JSONArray myfollowArray = obj.mRes.optJSONArray("myfollow");
				if (myfollowArray != null) {
					obj.mMyfollow = new ArrayList<ChannelItem>();
					for (int i = 0; i < myfollowArray.length(); i++) {
						object = myfollowArray.getJSONObject(i);
						ChannelItem item = ChannelItem.parseJson(object);
						obj.mMyfollow.add(item);
					}
				}

				JSONArray recommendArray = obj.mRes.optJSONArray("recommend");
				if (recommendArray != null) {
					obj.mRecommend = new ArrayList<ChannelItem>();
					for (int i = 0; i < recommendArray.length(); i++) {
						object = recommendArray.getJSONObject(i);
						ChannelItem item = ChannelItem.parseJson(object);
						obj.mRecommend.add(item);
					}
				}

			}
		}
		return obj;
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
