/*
 * Wraps the "c=comment&a=list" request: the constructor fixes the command, isParamsValid checks
 * the required keys, and handleResponse turns the HTTP result into a CommentListModel.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.CommentListModel;

public class CommentListApi extends BaseApi<CommentListModel> {

    public CommentListApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = "c=comment&a=list";
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        // Only key presence is checked, not values, and extra keys are allowed; {aId=7} alone
        // fails because "start" is absent.
        ArrayList<String> paramNames = new ArrayList<String>();
        paramNames.add("aId");
        paramNames.add("start");
        return params.keySet().containsAll(paramNames);
    }

    @Override
    protected CommentListModel handleResponse(HttpResponse response)
            throws Exception {
        // A transport failure is rethrown before parsing, so parseJson only sees a body that
        // arrived without an exception.
        if (response.exception != null) {
            throw response.exception;
        }
        CommentListModel results = CommentListModel
                .parseJson(response.responseBody);
        return results;
    }

    @Override
    public CommentListModel getCachedModel(String cachedJsonStr) {
        // Always null; cachedJsonStr is ignored.
        return null;
    }

}
