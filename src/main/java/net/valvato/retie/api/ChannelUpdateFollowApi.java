/*
 * Sends the user's followed-channel list to the server with the channel/updatefollow command as a
 * POST, carried in one "data" parameter, and wraps the reply in a ChannelUpdateFollowModel built
 * by its constructor.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.ChannelUpdateFollowModel;

public class ChannelUpdateFollowApi extends BaseApi<ChannelUpdateFollowModel> {

	public ChannelUpdateFollowApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = "c=channel&a=updatefollow";
		// With POST, the data parameter travels in a form body rather than in the URL query, as
		// HttpClientTest's post case shows.
		mHttpMethod = HttpClient.Method.POST;
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> params) {
		ArrayList<String> paramNames = new ArrayList<String>();
		paramNames.add("data");
		return params.keySet().containsAll(paramNames);
	}

	/**
	 * The model has no parseJson; its constructor reads the envelope.
	 */
	@Override
	protected ChannelUpdateFollowModel handleResponse(HttpResponse response) throws Exception {
		if (response.exception != null) {
			throw response.exception;
		}
		ChannelUpdateFollowModel model = new ChannelUpdateFollowModel(response.responseBody);
		return model;
	}

}
