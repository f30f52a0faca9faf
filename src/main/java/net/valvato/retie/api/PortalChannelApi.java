/*
 * Requests "c=portal&a=channel", accepting any parameter map, and parses the reply into
 * PortalChannelModel; a transport exception is rethrown before parsing and getCachedModel always
 * returns null.
 */
package net.valvato.retie.api;

import java.util.HashMap;

import net.valvato.framework.http.HttpResponse;
import net.valvato.retie.model.PortalChannelModel;

public class PortalChannelApi extends BaseApi<PortalChannelModel> {

    public PortalChannelApi(boolean cacheable, boolean readable) {
        super(cacheable, readable);
        mCommand = "c=portal&a=channel";
    }

    @Override
    public boolean isParamsValid(HashMap<String, Object> params) {
        // No required keys; even an empty map passes.
        return true;
    }

    @Override
    protected PortalChannelModel handleResponse(HttpResponse response)
            throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        PortalChannelModel results = PortalChannelModel.parseJson(response.responseBody);
        return results;
    }
    
    @Override
    public PortalChannelModel getCachedModel(String cachedJsonStr) {
        // The cached string is ignored.
        return null;
    }

}
