/*
 * Loads one topic, given by tId, into ArticleTopicModel. Unlike the site and view requests, it can
 * rebuild a model from cached JSON.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.ArticleTopicModel;

import org.json.JSONException;

public class ArticleTopicApi extends BaseApi<ArticleTopicModel> {

	public ArticleTopicApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = "c=article&a=topic";		
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> params) {
		ArrayList<String> keys = new ArrayList<String>();
		keys.add("tId");
		if (params.keySet().containsAll(keys)) {
			return true;
		}
		return false;
	}
	
	@Override
	protected ArticleTopicModel handleResponse(HttpResponse response) throws Exception {
		if (response.exception != null) {
			throw response.exception;
		}
		ArticleTopicModel model = ArticleTopicModel.parseJson(response.responseBody);
		return model;
	}

	@Override
	public ArticleTopicModel getCachedModel(String json) {
		// Unparsable cached JSON gives null instead of an exception.
		ArticleTopicModel model = null;
		try {
			model = ArticleTopicModel.parseJson(json);
		} catch (JSONException e) {
		}
		return model;
	}

}
