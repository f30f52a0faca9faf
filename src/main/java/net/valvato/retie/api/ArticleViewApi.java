/*
 * Loads one article by aId into ArticleViewModel. getCachedModel returns null, so no cached copy
 * is ever turned into a model.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.ArticleViewModel;

public class ArticleViewApi extends BaseApi<ArticleViewModel> {

	public ArticleViewApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = "c=article&a=view";		
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> params) {
		ArrayList<String> keys = new ArrayList<String>();
		keys.add("aId");
		// Only the key's presence is checked; because HashMap allows null values, an aId mapped to
		// null still passes.
		if (params.keySet().containsAll(keys)) {
			return true;
		}
		return false;
	}
	
	@Override
	protected ArticleViewModel handleResponse(HttpResponse response) throws Exception {
		if (response.exception != null) {
			throw response.exception;
		}
		ArticleViewModel model = ArticleViewModel.parseJson(response.responseBody);
		return model;
	}

	@Override
	public ArticleViewModel getCachedModel(String json) {		
		return null;
	}

}
