/*
 * Performs the "c=index&a=start" call with versionId, device and splashId, parsing the reply into
 * IndexStartModel. A model rebuilt from cached JSON has its update-check, splash, channel and sys
 * parts cleared, so only a live response supplies them.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.IndexStartModel;

import org.json.JSONException;

public class IndexStartApi extends BaseApi<IndexStartModel> {

    public IndexStartApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = "c=index&a=start";
        // Set to 1, as FavoriteAddApi and SubscriptionAddApi also do.
        mApiFlag = 1;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        ArrayList<String> paramNames = new ArrayList<String>();
        paramNames.add("versionId");
        paramNames.add("device");
        paramNames.add("splashId");
        // All three keys must exist; {versionId=1, device=x} fails for lack of splashId.
        return params.keySet().containsAll(paramNames);
    }

    @Override
    protected IndexStartModel handleResponse(HttpResponse response)
            throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        IndexStartModel results = IndexStartModel.parseJson(response.responseBody);
        return results;
    }
    
    @Override
    public IndexStartModel getCachedModel(String cachedJsonStr) {
        IndexStartModel cachedModel = null;
        try {
            cachedModel = IndexStartModel.parseJson(cachedJsonStr);
            // These four setters run only after a successful parse; on a JSONException the method
            // returns null instead of a partly cleared model.
            cachedModel.setUpdateCheckModel(null);
            cachedModel.setUpdateSplashModel(null);
            cachedModel.setArticleChannelModel(null);
            cachedModel.setSys(null);
        } catch (JSONException e) {
            cachedModel = null;
        }
        return cachedModel;
    }

}
