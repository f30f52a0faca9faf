/*
 * Posts text under the "words" parameter, choosing the command from the share target given to the
 * constructor, and parses the reply into ShareAddModel; getCachedModel always returns null.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.fragment.ArticleShareEditFragment;
import net.valvato.retie.model.ShareAddModel;

public class ShareAddApi extends BaseApi<ShareAddModel> {

    public ShareAddApi(boolean cacheable, boolean readable , ArticleShareEditFragment.ShareType shareTo) {
        super(cacheable, readable);
        // QZONE selects "c=share&a=zone"; every other ShareType, and null too since == does not
        // dereference it, selects "c=share&a=t".
        if(shareTo == ArticleShareEditFragment.ShareType.QZONE){
            mCommand = "c=share&a=zone";
        }else{
            mCommand = "c=share&a=t";
        }
        // Set after the command; this is the only API among these that assigns mHttpMethod.
        mHttpMethod = HttpClient.Method.POST ;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        ArrayList<String> paramNames = new ArrayList<String>();
        paramNames.add("words");
        // Only the presence of "words" is checked; an empty string value still passes.
        return params.keySet().containsAll(paramNames);
    }

    @Override
    protected ShareAddModel handleResponse(HttpResponse response)
            throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        ShareAddModel results = ShareAddModel.parseJson(response.responseBody);
        return results;
    }
    
    @Override
    public ShareAddModel getCachedModel(String cachedJsonStr) {
        return null;
    }

}
