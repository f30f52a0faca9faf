/*
 * Calls "c=notification&a=list" on the notify host rather than the inherited URL, needs noId, dig
 * and reply, and parses the reply into NotificationListModel; getCachedModel is not overridden
 * here.
 */
package net.valvato.retie.api;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.NotificationListModel;

public class NotificationListApi extends BaseApi<NotificationListModel> {

    public NotificationListApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        // Assigned after super(...) returns, so this value replaces any URL set during base
        // construction.
        mURL = "http://notify.example/index.php?";
        mCommand = "c=notification&a=list";

    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        ArrayList<String> paramNames = new ArrayList<String>();
        paramNames.add("noId");
        paramNames.add("dig");
        paramNames.add("reply");
        // {noId=1, dig=0} fails for lack of reply.
        return params.keySet().containsAll(paramNames);
    }

    @Override
    protected NotificationListModel handleResponse(HttpResponse response)
            throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        NotificationListModel results = NotificationListModel
                .parseJson(response.responseBody);
        return results;
    }

}
