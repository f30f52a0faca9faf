/*
 * Requests "c=subscription&a=sites" for one categoryId and parses live replies and cached JSON
 * alike into SubscriptionSitesModel.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.SubscriptionSitesModel;

import org.json.JSONException;

public class SubscriptionSitesApi extends BaseApi<SubscriptionSitesModel> {

    public SubscriptionSitesApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = "c=subscription&a=sites";
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        ArrayList<String> paramNames = new ArrayList<String>();
        paramNames.add("categoryId");
        // {categoryId=2} passes; an empty map fails.
        return params.keySet().containsAll(paramNames);
    }

    @Override
    protected SubscriptionSitesModel handleResponse(HttpResponse response)
            throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        // A parse failure here propagates as an exception.
        SubscriptionSitesModel results = SubscriptionSitesModel.parseJson(response.responseBody);
        return results;
    }

    @Override
    public SubscriptionSitesModel getCachedModel(String cachedJsonStr) {
        SubscriptionSitesModel cachedModel = null;
        try {
            // Any JSONException from the cached string results in null; the same parser serves
            // live and cached data, so a format change affects both.
            cachedModel = SubscriptionSitesModel.parseJson(cachedJsonStr);
        } catch (JSONException e) {
            cachedModel = null;
        }
        return cachedModel;
    }

}
