package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.submodel.ChannelItem;

public class ChannelAddApi extends BaseApi<ChannelItem> {

	public ChannelAddApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = "c=channel&a=add";
		// A delayed channel follow is stored as "subscription" like a site subscription (+1), so
		// it carries its own flag.
		mApiFlag = 2;
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> params) {
		ArrayList<String> paramNames = new ArrayList<String>();
		paramNames.add("cnId");
		return params.keySet().containsAll(paramNames);
	}

	/**
	 * res.channels is a single channel object here, not a list.
	 */
	@Override
	protected ChannelItem handleResponse(HttpResponse response) throws Exception {
		if (response.exception != null) {
			throw response.exception;
		}
		ChannelItem item = ChannelItem.parseJson(response.responseBody);
		return item;
	}

	@Override
	public ChannelItem getCachedModel(String json) {
		return null;
	}

}
