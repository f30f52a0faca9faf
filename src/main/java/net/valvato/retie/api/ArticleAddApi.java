/*
 * Submits a new post as a POST with the article-add command. It requires tId and message, parses
 * the reply into ArticleAddModel and builds no cached model.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.ArticleAddModel;

/**
 * 稿件提交
 * 
 */
public class ArticleAddApi extends BaseApi<ArticleAddModel> {

	public ArticleAddApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = "c=article&a=add";
		mHttpMethod = HttpClient.Method.POST;
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> params) {
		ArrayList<String> keys = new ArrayList<String>();
		keys.add("tId");
		keys.add("message");
		// Extra keys are allowed; the check only asks whether both required keys are present, not
		// what their values are.
		if (params.keySet().containsAll(keys)) {
			return true;
		}
		return false;
	}

	@Override
	protected ArticleAddModel handleResponse(HttpResponse response) throws Exception {
		// A transport error is rethrown before any parsing, so an empty body is never parsed.
		if (response.exception != null) {
			throw response.exception;
		}
		ArticleAddModel model = ArticleAddModel.parseJson(response.responseBody);
		return model;
	}

	@Override
	public ArticleAddModel getCachedModel(String json) {
		// Null here means a submission reply is never rebuilt from cache.
		return null;
	}

}
