/*
 * Likes the article given by aId and parses the reply into PraiseModel; no reply is ever rebuilt
 * from cache.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.PraiseModel;

/**
 * 点赞
 * 
 */
public class ArticlePraiseApi extends BaseApi<PraiseModel> {

	public ArticlePraiseApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = "c=article&a=praise";		
		// Flag 1 marks this as the praise action. ApiTrustee stores the flag with each queued
		// failure, and the unpraise request uses -1.
		mApiFlag = 1;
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
