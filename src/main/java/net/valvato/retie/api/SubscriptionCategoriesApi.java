/*
 * Requests "c=subscription&a=categories" without required parameters and parses both live replies
 * and cached JSON into SubscriptionCategoriesModel.
 */
package net.valvato.retie.api;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.SubscriptionCategoriesModel;

import org.json.JSONException;

public class SubscriptionCategoriesApi extends BaseApi<SubscriptionCategoriesModel> {

    public SubscriptionCategoriesApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = "c=subscription&a=categories";
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        // Any map passes, including an empty one.
        return true;
    }

    @Override
    protected SubscriptionCategoriesModel handleResponse(HttpResponse response)
            throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        // Parse errors here propagate to the caller, unlike getCachedModel, which swallows
        // JSONException.
        SubscriptionCategoriesModel results = SubscriptionCategoriesModel.parseJson(response.responseBody);
        return results;
    }

    @Override
    public SubscriptionCategoriesModel getCachedModel(String cachedJsonStr) {
        SubscriptionCategoriesModel cachedModel = null;
        try {
            // A JSONException leaves the result null, so a corrupt cache entry reads as absent;
            // non-JSON exceptions still escape.
            cachedModel = SubscriptionCategoriesModel.parseJson(cachedJsonStr);
        } catch (JSONException e) {
            cachedModel = null;
        }
        return cachedModel;
    }

}
