/*
 * Represents a channel or topic with an id, a name and a followed flag. The String parser goes
 * through the BaseModel constructor and reads the fields from the "channels" object in the result,
 * but only on code 0. The JSONObject parser reads the same keys straight from the given object and
 * never looks at a code.
 */
package net.valvato.retie.model.submodel;

import java.io.Serializable;

import net.valvato.retie.model.BaseModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @function 频道/专题项数据模型
 */
public class ChannelItem extends BaseModel implements Serializable {

    private static final long serialVersionUID = -5710211520611810252L;

    private int mCnId;
    private String mCnName;
    private boolean misFollowed;

    public ChannelItem() {
    };

    public ChannelItem(String responseBody) {
        super(responseBody);
    };

    /**
     * Builds an item from an id and a name only, so the followed flag stays false.
     */
    public ChannelItem(int cnId, String cnName) {
        super();
        mCnId = cnId;
        mCnName = cnName;
    }

    /**
     * On code 0 it needs a "channels" object inside the result, or the parse fails. Any other code
     * gives the item with that code and msg.
     */
    public static ChannelItem parseJson(String responseBody) throws JSONException {
        ChannelItem channel = null;
        if (responseBody != null) {
            channel = new ChannelItem(responseBody);
            if (channel.mCode == 0) {
                JSONObject jObj = channel.mRes.getJSONObject("channels");
                channel.mCnId = jObj.optInt("cnId", 0);
                channel.mCnName = jObj.optString("cnName", "");
                // Any positive followd value counts as followed, such as 1 or 2; 0, a negative
                // value or a missing key gives false.
                channel.misFollowed = jObj.optInt("followd", 0) > 0 ? true : false;
            }
        }
        return channel;
    }

    public static ChannelItem parseJson(JSONObject jObj) {
        ChannelItem channel = null;
        if (jObj != null) {
            // No response code is parsed on this path, since the item comes from the no-argument
            // constructor.
            channel = new ChannelItem();
            channel.mCnId = jObj.optInt("cnId", 0);
            channel.mCnName = jObj.optString("cnName", "");
            channel.misFollowed = jObj.optInt("followd", 0) > 0 ? true : false;
        }
        return channel;
    }

    public int getCnId() {
        return mCnId;
    }

    public String getName() {
        return mCnName;
    }


    public boolean isFollowed() {
        return misFollowed;
    }
}
