/*
 * Runs the "c=update&a=check" request without extending BaseApi, borrowing its static
 * addCommonParams and signParams, then copies channel and splash versions and any auth key from
 * the reply into Config. syncRequest does the blocking work; asyncRequest runs it on an
 * AsyncRunnable and reports through a listener held in one field that cancelAsyncRequest clears.
 */
package net.valvato.retie.api;

import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.asynctask.AsyncRunnable;
import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpParams;
import net.valvato.framework.http.HttpResponse;
import net.valvato.framework.tools.Tools;
import net.valvato.retie.Config;
import net.valvato.retie.model.UpdateCheckModel;
import net.valvato.retie.storage.GlobalDBHelper;

import org.json.JSONException;

public class UpdateCheckApi {

    public boolean isParamsValid(HashMap<String, Object> params) {
        ArrayList<String> paramNames = new ArrayList<String>();
        paramNames.add("versionId");
        return params.keySet().containsAll(paramNames);
    }

    /**
     * Writes device, the common params, c, a and sig into the caller's map; a null map is replaced
     * by a new one.
     */
    public UpdateCheckModel syncRequest(HashMap<String, Object> params) throws Exception {
        if (params == null)
            params = new HashMap<String, Object>();
        params.put("device", Build.BRAND + " " + Build.MODEL);
        BaseApi.addCommonParams(params);
        String command = "c=update&a=check";
        // split the command into its key=value pairs and add them as params
        String[] pairs = command.split("&");
        // For "c=update&a=check" this puts c=update and a=check; a piece that does not split into
        // exactly two parts is skipped.
        for (int i = 0; i < pairs.length; i++) {
            String[] pair = pairs[i].split("=");
            if (pair.length == 2) {
                params.put(pair[0], pair[1]);
            }
        }
        // Called after c and a are in the map, so signParams receives every entry added above; sig
        // itself is added afterwards.
        String signString = BaseApi.signParams(params, false);
        params.put("sig", signString);

        String URL = "http://notify.example/index.php?";
        HttpParams httpParams = new HttpParams(params);
        HttpResponse result = HttpClient.getInstance().get(URL, httpParams);
        UpdateCheckModel results = handleResponse(result);
        // Reached only when handleResponse returned a model; a transport or parse error throws
        // first and leaves Config unchanged.
        Config.CLOUD_CHANNEL_VERSION = results.getSys().getChannel();
        Config.CLOUD_SPLASH_VERSION = results.getSys().getSplash();

        String authKey = results.getSys().getAuthKey();
        // A null or empty key keeps the current PRIVATE_KEY and skips the database write.
        if (!Tools.stringIsNullOrEmpty(authKey)) {
            Config.PRIVATE_KEY = authKey;
            GlobalDBHelper.getInstance().saveAuthKey(authKey);
        }
        
        return results;
    }

    protected UpdateCheckModel handleResponse(HttpResponse response) throws Exception {
        if (response.exception != null) {
            throw response.exception;
        }
        UpdateCheckModel results = UpdateCheckModel.parseJson(response.responseBody);
        return results;
    }

    /**
     * Shared by every asyncRequest on this instance; a second call replaces the listener that the
     * first task will report to.
     */
    private AsyncListener<UpdateCheckModel> mAsyncListener;

    public final void asyncRequest(final HashMap<String, Object> params,
            AsyncListener<UpdateCheckModel> listener) {
        mAsyncListener = listener;
        AsyncRunnable<String, UpdateCheckModel> task = new AsyncRunnable<String, UpdateCheckModel>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected UpdateCheckModel doInBackground() {
                try {
                    UpdateCheckModel results = syncRequest(params);
                    // A non-zero code is passed to handleError as text, e.g. code 3 gives "3", and
                    // the task returns null.
                    if (results.getCode() == 0) {
                        return results;
                    } else {
                        handleError(results.getCode() + "");
                    }
                } catch (JSONException e) {
                    handleError(e.getMessage());
                } catch (Exception e) {
                    handleError(e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(UpdateCheckModel result) {
                // Success is reported only for a non-null result with code 0 while a listener is
                // still set, with false as the second argument.
                if (result != null && result.getCode() == 0 && mAsyncListener != null) {
                    mAsyncListener.onSucceed(result, false);
                }
            }

            @Override
            protected void onProgressFailed(String errorCode) {
                if (mAsyncListener != null) {
                    mAsyncListener.onFailed(errorCode);
                }
            }
        };
        task.execute();
    }

    public void cancelAsyncRequest() {
        // Only drops the listener; the background request still runs and still updates Config, but
        // neither callback reaches anyone.
        this.mAsyncListener = null;
    }

}
