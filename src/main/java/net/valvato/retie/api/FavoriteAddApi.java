/*
 * Issues "c=favorite&a=add" for a single aId and parses the reply into a FavoriteModel, the same
 * model type FavoriteDelApi returns.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.FavoriteModel;

public class FavoriteAddApi extends BaseApi<FavoriteModel> {

    public FavoriteAddApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = "c=favorite&a=add";
        // Set to 1, matching IndexStartApi and SubscriptionAddApi; FavoriteDelApi sets -1.
        mApiFlag = 1;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        ArrayList<String> paramNames = new ArrayList<String>();
        paramNames.add("aId");
        return params.keySet().containsAll(paramNames);
    }

    @Override
    protected FavoriteModel handleResponse(HttpResponse response)
            throws Exception {
        // A non-null transport exception is rethrown unchanged, so callers see the network error
        // rather than a parse error.
        if (response.exception != null) {
            throw response.exception;
        }
        FavoriteModel results = FavoriteModel.parseJson(response.responseBody);
        return results;
    }

    @Override
    public FavoriteModel getCachedModel(String cachedJsonStr) {
        return null;
    }

}
