/*
 * Describes the POST request "c=update&a=dc", which needs a "data" parameter and yields no model.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.BaseModel;

public class UpdateDcApi extends BaseApi<BaseModel> {

	public UpdateDcApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);

		mCommand = "c=update&a=dc";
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
	protected BaseModel handleResponse(HttpResponse pResponse) throws Exception {

		if (pResponse.exception != null) {
			throw pResponse.exception;
		}

		// When the response carries no exception, the body is ignored and null is returned.
		return null;
	}
}
