/*
 * Parses the portal channel reply into ChannelItemOld objects when the envelope code is 0; unlike
 * ChannelMyFollowModel it accepts only a full envelope, so text without a code key gets code 1 and
 * no channels.
 */
package net.valvato.retie.model;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.ChannelItemOld;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalChannelModel extends BaseModel {
	private static final long serialVersionUID = -6670525401687986473L;
	private int mVersion;
	private ArrayList<ChannelItemOld> mChannels;

	public PortalChannelModel(String json) {
		super(json);
	}

	public static PortalChannelModel parseJson(String json)
			throws JSONException {
		PortalChannelModel model = null;
		if (json != null) {
			model = new PortalChannelModel(json);
			if (model.mCode == 0) {
				JSONObject object;

				JSONArray channelsArray = model.mRes.optJSONArray("channels");
				if (channelsArray != null) {
					// Stays null when channels is absent; an empty array gives an empty list.
					model.mChannels = new ArrayList<ChannelItemOld>();
					for (int i = 0; i < channelsArray.length(); i++) {
						// A non-object entry throws JSONException.
						object = channelsArray.getJSONObject(i);
						ChannelItemOld item = ChannelItemOld.parseJson(object);
						model.mChannels.add(item);
					}
				}
			}
		}
		return model;
	}

	public int getVersion() {
		return mVersion;
	}

	public ArrayList<ChannelItemOld> getChannels() {
		return mChannels;
	}

}
