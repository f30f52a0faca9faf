/*
 * Requests "c=favorite&a=my", accepting any parameter map, and parses the reply into a
 * FavoriteMyModel; getCachedModel rebuilds the same model from cached JSON, and clearCache only
 * reports success.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.FavoriteMyModel;

import org.json.JSONException;

public class FavoriteMyApi extends BaseApi<FavoriteMyModel> {

    public FavoriteMyApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = "c=favorite&a=my";
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        return true;
    }

    @Override
    protected FavoriteMyModel handleResponse(HttpResponse response)
            throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        FavoriteMyModel results = FavoriteMyModel.parseJson(response.responseBody);
        return results;
    }
    
    @Override
    protected ArrayList<String> getCacheKeyWords() {
        // A new empty list on each call, so no parameter name is offered as a cache keyword.
        ArrayList<String> keyWords = new ArrayList<String>();
        return keyWords;
    }
    
    @Override
    public FavoriteMyModel getCachedModel(String cachedJsonStr) {
        FavoriteMyModel cachedModel = null;
        try {
            // Only a JSONException is turned into null; any other failure from parseJson
            // propagates.
            cachedModel = FavoriteMyModel.parseJson(cachedJsonStr);
        } catch (JSONException e) {
            cachedModel = null;
        }
        return cachedModel;
    }
    
    public boolean clearCache() {
        // Does nothing and always returns true.
        return true;
    }

}
