/*
 * Requests "c=subscription&a=my" with no required parameters; replies and cached JSON are both
 * parsed into SubscriptionMyModel. Unlike FavoriteMyApi it does not override getCacheKeyWords and
 * has no clearCache.
 */
package net.valvato.retie.api;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.SubscriptionMyModel;

import org.json.JSONException;

public class SubscriptionMyApi extends BaseApi<SubscriptionMyModel> {

    public SubscriptionMyApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = "c=subscription&a=my";
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        // Always true, so an empty map is accepted.
        return true;
    }

    @Override
    protected SubscriptionMyModel handleResponse(HttpResponse response)
            throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        SubscriptionMyModel results = SubscriptionMyModel.parseJson(response.responseBody);
        return results;
    }

    @Override
    public SubscriptionMyModel getCachedModel(String cachedJsonStr) {
        SubscriptionMyModel cachedModel = null;
        try {
            // Malformed JSON gives null; other exceptions from parseJson propagate.
            cachedModel = SubscriptionMyModel.parseJson(cachedJsonStr);
        } catch (JSONException e) {
            cachedModel = null;
        }
        return cachedModel;
    }

}
