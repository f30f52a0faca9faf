/*
 * Same shape as MyAtApi but with the command "c=my&a=comment": any parameter map is valid, replies
 * and cached JSON both parse into MyCommentsModel, and clearCache is a no-op returning true.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.MyCommentsModel;

import org.json.JSONException;

public class MyCommentApi extends BaseApi<MyCommentsModel> {

    public MyCommentApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = "c=my&a=comment";
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        // Always true, so no parameter is required and an empty map passes.
        return true;
    }

    @Override
    protected MyCommentsModel handleResponse(HttpResponse response)
            throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        MyCommentsModel results = MyCommentsModel.parseJson(response.responseBody);
        return results;
    }
    
    @Override
    protected ArrayList<String> getCacheKeyWords() {
        ArrayList<String> keyWords = new ArrayList<String>();
        // An empty list, newly created on each call.
        return keyWords;
    }

    @Override
    public MyCommentsModel getCachedModel(String cachedJsonStr) {
        MyCommentsModel cachedModel = null;
        try {
            cachedModel = MyCommentsModel.parseJson(cachedJsonStr);
        } catch (JSONException e) {
            // Only JSON parse errors are absorbed; the caller receives null for an unreadable
            // cache entry.
            cachedModel = null;
        }
        return cachedModel;
    }
    
    public boolean clearCache() {
        return true;
    }

}
