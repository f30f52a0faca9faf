/*
 * Sends "c=subscription&a=search", requires a words key, and parses the reply into
 * SubscriptionSearchModel; getCachedModel returns null.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.SubscriptionSearchModel;

public class SubscriptionSearchApi extends BaseApi<SubscriptionSearchModel> {

    public SubscriptionSearchApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = "c=subscription&a=search";
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        ArrayList<String> paramNames = new ArrayList<String>();
        paramNames.add("words");
        // Presence of "words" is enough; an empty or null value still passes.
        return params.keySet().containsAll(paramNames);
    }

    @Override
    protected SubscriptionSearchModel handleResponse(HttpResponse response)
            throws Exception {
        if (response.exception != null) {
            // Thrown before parsing, so the caller receives the transport error itself.
            throw response.exception;
        }
        SubscriptionSearchModel results = SubscriptionSearchModel.parseJson(response.responseBody);
        return results;
    }

    @Override
    public SubscriptionSearchModel getCachedModel(String cachedJsonStr) {
        // The cached string is ignored.
        return null;
    }

}
