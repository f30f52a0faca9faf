/*
 * Fetches the channels the user follows with the channel/myfollow command, which needs no
 * parameters, and parses the body into a ChannelMyFollowModel; unlike the other channel calls it
 * can also rebuild that model from cached JSON.
 */
package net.valvato.retie.api;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.ChannelMyFollowModel;

import org.json.JSONException;

public class ChannelMyFollowApi extends BaseApi<ChannelMyFollowModel> {

	public ChannelMyFollowApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = "c=channel&a=myfollow";
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> params) {
		return true;
	}

	@Override
	protected ChannelMyFollowModel handleResponse(HttpResponse response) throws Exception {
		if (response.exception != null) {
			throw response.exception;
		}
		ChannelMyFollowModel model = ChannelMyFollowModel.parseJson(response.responseBody);
		return model;
	}

	@Override
	public ChannelMyFollowModel getCachedModel(String json) {
		ChannelMyFollowModel model = null;
		// Cached text that fails to parse gives null instead of an exception, so a caller sees it
		// as no cache.
		try {
			model = ChannelMyFollowModel.parseJson(json);
		} catch (JSONException e) {
		}
		return model;
	}

}
