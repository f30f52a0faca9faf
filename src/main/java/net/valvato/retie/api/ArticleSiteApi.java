/*
 * Fetches the articles of one site, given by sId, into ArticleSiteModel. getCachedModel returns
 * null, so no cached reply is turned into a model even when cacheable is set.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.ArticleSiteModel;

public class ArticleSiteApi extends BaseApi<ArticleSiteModel> {

	public ArticleSiteApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = "c=article&a=site";
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> params) {
		ArrayList<String> keys = new ArrayList<String>();
		keys.add("sId");
		if (params.keySet().containsAll(keys)) {
			return true;
		}
		return false;
	}
	
	@Override
	protected ArticleSiteModel handleResponse(HttpResponse response) throws Exception {
		// Transport errors are rethrown before the body is parsed.
		if (response.exception != null) {
			throw response.exception;
		}
		ArticleSiteModel model = ArticleSiteModel.parseJson(response.responseBody);
		return model;
	}

	@Override
	public ArticleSiteModel getCachedModel(String json) {
		return null;
	}

}
