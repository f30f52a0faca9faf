/*
 * Holds a channel id and name, parsed from raw text or from a JSON object. Unlike ChannelItem, it
 * reads the "name" key and has no followed flag or response code.
 */
package net.valvato.retie.model.submodel;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 
 * @function 频道/专题项数据模型
 */
public class ChannelItemOld {

	// 频道id
	private int mCnId;

	// 频道名称
	private String mName;

	public ChannelItemOld() {
	}

	public ChannelItemOld(int cnId, String name) {
		super();
		this.mCnId = cnId;
		this.mName = name;
	}

	public static ChannelItemOld parseJson(String responseBody)
			throws JSONException {
		ChannelItemOld channel = null;
		if (responseBody != null) {
			// Malformed text throws JSONException; a null string or object gives null.
			JSONObject jObj = new JSONObject(responseBody);
			channel = parseJson(jObj);
		}
		return channel;
	}

	public static ChannelItemOld parseJson(JSONObject jObj) {
		ChannelItemOld channel = null;
		if (jObj != null) {
			channel = new ChannelItemOld();
			channel.mCnId = jObj.optInt("cnId", 0);
			channel.mName = jObj.optString("name", "");
		}
		return channel;
	}

	public int getCnId() {
		return mCnId;
	}

	public String getName() {
		return mName;
	}
}
