/*
 * Searches channels with the channel/search command and parses the result into the same
 * ChannelsModel that the recommend call uses.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.ChannelsModel;

public class ChannelSearchApi extends BaseApi<ChannelsModel> {

	public ChannelSearchApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = "c=channel&a=search";
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> params) {
		// Only the presence of a "words" key is checked, so an empty or null value still passes.
		ArrayList<String> paramNames = new ArrayList<String>();
		paramNames.add("words");
		return params.keySet().containsAll(paramNames);
	}

	@Override
	protected ChannelsModel handleResponse(HttpResponse response) throws Exception {
		if (response.exception != null) {
			throw response.exception;
		}
		ChannelsModel model = ChannelsModel.parseJson(response.responseBody);
		return model;
	}

	/**
	 * Returns null, so search results are never served from cache.
	 */
	@Override
	public ChannelsModel getCachedModel(String json) {
		return null;
	}

}
