/*
 * Sends "c=subscription&a=del" for an sId, parses the reply into SubscriptionModel and returns
 * null from getCachedModel.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.SubscriptionModel;

public class SubscriptionDelApi extends BaseApi<SubscriptionModel> {

    public SubscriptionDelApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = "c=subscription&a=del";
        // -1, the same value FavoriteDelApi and CommentUnDigApi set.
        mApiFlag = -1;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        ArrayList<String> paramNames = new ArrayList<String>();
        paramNames.add("sId");
        // {} and {aId=1} fail; {sId=4} passes.
        return params.keySet().containsAll(paramNames);
    }

    @Override
    protected SubscriptionModel handleResponse(HttpResponse response)
            throws Exception {
        if (response.exception != null) {
            // A transport error is rethrown before any parsing happens.
            throw response.exception;
        }
        SubscriptionModel results = SubscriptionModel.parseJson(response.responseBody);
        return results;
    }

    @Override
    public SubscriptionModel getCachedModel(String cachedJsonStr) {
        return null;
    }

}
