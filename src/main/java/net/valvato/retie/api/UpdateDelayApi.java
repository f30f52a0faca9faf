/*
 * Describes the POST request "c=update&a=delay", which needs a "data" parameter and builds an
 * UpdateDelayModel from the response body.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.UpdateDelayModel;

public class UpdateDelayApi extends BaseApi<UpdateDelayModel> {

	public UpdateDelayApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);

		mCommand = "c=update&a=delay";
		mHttpMethod = HttpClient.Method.POST;
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> pParams) {

		ArrayList<String> checkKey = new ArrayList<String>();
		checkKey.add("data");

		// Extra keys pass; only a missing "data" key fails.
		return pParams.keySet().containsAll(checkKey);
	}

	@Override
	protected UpdateDelayModel handleResponse(HttpResponse pResponse) throws Exception {

		// An exception stored on the response is rethrown before any body is parsed.
		if (pResponse.exception != null) {
			throw pResponse.exception;
		}
		UpdateDelayModel model = new UpdateDelayModel(pResponse.responseBody);

		return model;
	}
}
