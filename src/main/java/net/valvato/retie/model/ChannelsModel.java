/*
 * Parses the channel list reply into ChannelItem objects plus the current marker when the envelope
 * code is 0.
 */
package net.valvato.retie.model;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.ChannelItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelsModel extends BaseModel {
	private static final long serialVersionUID = -1709226248537570450L;
	private String current;
	private ArrayList<ChannelItem> channels;

	public ChannelsModel(String json) {
		super(json);
	}

	public static ChannelsModel parseJson(String json) throws JSONException {
		ChannelsModel model = null;
		if (json != null) {
			model = new ChannelsModel(json);
			if (model.mCode == 0) {
				// Created whenever the code is 0, so a reply without a channels array gives an
				// empty list, not null; a failed code leaves it null.
				model.channels = new ArrayList<ChannelItem>();
				JSONArray array = model.mRes.optJSONArray("channels");
				for (int i = 0; array != null && i < array.length(); i++) {
					JSONObject o = (JSONObject) array.get(i);
					if (o != null) {
						ChannelItem item = ChannelItem.parseJson(o);
						model.channels.add(item);
					}
				}
				// optString without a fallback yields an empty string when current is missing.
				model.current = model.mRes.optString("current");
			}
		}
		return model;
	}

	public String getCurrent() {
		return current;
	}

	public ArrayList<ChannelItem> getChannels() {
		return channels;
	}

}
