/*
 * Withdraws a like from the article given by aId. It is the counterpart of the praise request: the
 * same key check and reply model, with a different command and flag.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.PraiseModel;

public class ArticleUnPraiseApi extends BaseApi<PraiseModel> {

	public ArticleUnPraiseApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = "c=article&a=unpraise";		
		// Flag -1 tells this apart from praise (flag 1) when ApiTrustee queues a failed call whose
		// stored content is the same aId value.
		mApiFlag = -1 ;
	}

	@Override
	public boolean isParamsValid(HashMap<String, Object> params) {
		ArrayList<String> keys = new ArrayList<String>();
		keys.add("aId");
		if (params.keySet().containsAll(keys)) {
			return true;
		}
		return false;
	}

	@Override
	protected PraiseModel handleResponse(HttpResponse response) throws Exception {
		if (response.exception != null) {
			throw response.exception;
		}
		PraiseModel model = PraiseModel.parseJson(response.responseBody);
		return model;
	}

	@Override
	public PraiseModel getCachedModel(String json) {
		return null;
	}

}
