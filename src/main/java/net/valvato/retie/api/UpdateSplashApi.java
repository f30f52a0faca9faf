/*
 * Describes the "c=update&a=splash" request, which needs a "splashId" parameter and parses its
 * response with UpdateSplashModel.parseJson.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.UpdateSplashModel;

public class UpdateSplashApi extends BaseApi<UpdateSplashModel> {

	public UpdateSplashApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);

		// No HTTP method is set, so the base class's value applies.
		mCommand = "c=update&a=splash";
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> pParams) {
		ArrayList<String> checkKey = new ArrayList<String>();
		checkKey.add("splashId");

		return pParams.keySet().containsAll(checkKey);
	}
	
	@Override
	public UpdateSplashModel getCachedModel(String json) {
		// Ignores the cached JSON and always returns null, so this request gets no model from
		// cache.
		return null;
	}
	
	
	@Override
	protected UpdateSplashModel handleResponse(HttpResponse pResponse) throws Exception {

		if (pResponse.exception != null) {
			throw pResponse.exception;
		}

		UpdateSplashModel model = UpdateSplashModel.parseJson(pResponse.responseBody);
		return model;
	}
}
