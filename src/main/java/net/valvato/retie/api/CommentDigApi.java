/*
 * Records a dig on a single comment with the comment/dig command, naming it by article id "aId"
 * and comment id "cId", and parses the reply into a CommentDigModel.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.CommentDigModel;

public class CommentDigApi extends BaseApi<CommentDigModel> {

    public CommentDigApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = "c=comment&a=dig";
        mApiFlag = 1;
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        ArrayList<String> paramNames = new ArrayList<String>();
        paramNames.add("aId");
        paramNames.add("cId");
        return params.keySet().containsAll(paramNames);
    }

    @Override
    protected CommentDigModel handleResponse(HttpResponse response)
            throws Exception {
        // A transport failure is rethrown as it is before any parsing, so parseJson only sees the
        // body of a completed request.
        if (response.exception != null) {
            throw response.exception;
        }
        CommentDigModel results = CommentDigModel.parseJson(response.responseBody);
        return results;
    }

    /**
     * Returns null, so a dig result is never served from cache.
     */
    @Override
    public CommentDigModel getCachedModel(String cachedJsonStr) {
        return null;
    }

}
