/*
 * Sends "c=notification&a=get" to the same notify host as NotificationListApi, requires only noId,
 * and parses the reply into NotifyGetModel; getCachedModel ignores its input and returns null.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.NotifyGetModel;

public class NotifyGetApi extends BaseApi<NotifyGetModel> {

    public NotifyGetApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        // Replaces mURL after the base constructor runs; UpdateCheckApi hardcodes the same host.
        mURL = "http://notify.example/index.php?";
        mCommand = "c=notification&a=get";

    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        ArrayList<String> paramNames = new ArrayList<String>();
        paramNames.add("noId");
        return params.keySet().containsAll(paramNames);
    }

    @Override
    protected NotifyGetModel handleResponse(HttpResponse response)
            throws Exception {
        if (response.exception != null) {
            // Rethrown as is, so parsing is skipped for a failed transfer.
            throw response.exception;
        }
        NotifyGetModel results = NotifyGetModel.parseJson(response.responseBody);
        return results;
    }

    @Override
    public NotifyGetModel getCachedModel(String cachedJsonStr) {
        return null;
    }

}
