/*
 * Fetches the article list for one channel, given by cnId, and supports caching. Cached JSON is
 * parsed with the same parser as live replies, and the cache key is built from the command and
 * cnId.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.framework.tools.Tools;
import net.valvato.retie.model.ArticleChannelModel;

import org.json.JSONException;

public class ArticleChannelApi extends BaseApi<ArticleChannelModel> {

	public ArticleChannelApi(boolean cacheable, boolean readable) {
		super(cacheable, readable);
		mCommand = "c=article&a=channel";
	}	
	
	@Override
	public boolean isParamsValid(HashMap<String, Object> params) {
		ArrayList<String> keys = new ArrayList<String>();
		keys.add("cnId");
		if (params.keySet().containsAll(keys)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Builds a key from a bare id. For example, cnId 7 gives the md5 of
	 * "c=article&a=channel&cnId=7", so a caller can find a channel's cache entry without a params
	 * map.
	 */
	public String getCacheKey(int cnId){
		String request = mCommand + "&cnId=" + cnId ;
		return Tools.md5(request);
	}
	
	@Override
	protected ArrayList<String> getCacheKeyWords() {
		ArrayList<String> keyWords = new ArrayList<String>();
		keyWords.add("cnId");
		return keyWords;
	}
	
	@Override
	protected ArticleChannelModel handleResponse(HttpResponse response) throws Exception {
		if (response.exception != null) {
			throw response.exception;
		}
		ArticleChannelModel model = ArticleChannelModel.parseJson(response.responseBody);
		return model;
	}

	@Override
	public ArticleChannelModel getCachedModel(String json) {
		// A cached entry that fails to parse gives null instead of throwing.
		ArticleChannelModel model = null;
		try {
			model = ArticleChannelModel.parseJson(json);
		} catch (JSONException e) {
		}
		return model;
	}

}
