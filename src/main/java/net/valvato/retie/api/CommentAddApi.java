/*
 * Posts a new comment on an article with the comment/add command and parses the server's reply
 * into a CommentAddModel; the result is never rebuilt from cache.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.CommentAddModel;

public class CommentAddApi extends BaseApi<CommentAddModel> {

    public CommentAddApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = "c=comment&a=add";
        // POST puts the comment text in a form body instead of the URL.
        mHttpMethod = HttpClient.Method.POST;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        // Both "aId" and "content" must be present as keys; extra keys are allowed and the values
        // are not inspected.
        ArrayList<String> paramNames = new ArrayList<String>();
        paramNames.add("aId");
        paramNames.add("content");
        return params.keySet().containsAll(paramNames);
    }

    @Override
    protected CommentAddModel handleResponse(HttpResponse response)
            throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        CommentAddModel results = CommentAddModel.parseJson(response.responseBody);
        return results;
    }

    @Override
    public CommentAddModel getCachedModel(String cachedJsonStr) {
        return null;
    }

}
