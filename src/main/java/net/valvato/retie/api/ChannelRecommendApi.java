/*
 * Requests recommended channels with the channel/recommend command, accepting any parameter map,
 * and parses the body into a ChannelsModel.
 */
package net.valvato.retie.api;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.ChannelsModel;

public class ChannelRecommendApi extends BaseApi<ChannelsModel> {

	public ChannelRecommendApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = "c=channel&a=recommend";
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> params) {
		return true;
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
	 * Returns null for any JSON, so recommendations are never rebuilt from cache.
	 */
	@Override
	public ChannelsModel getCachedModel(String json) {
		return null;
	}

}
