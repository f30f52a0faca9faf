package net.valvato.retie.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.asynctask.AsyncRunnable;
import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpParams;
import net.valvato.framework.http.HttpResponse;
import net.valvato.framework.statusmonitor.StatusMonitor;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.Tools;
import net.valvato.retie.Config;
import net.valvato.retie.Const;
import net.valvato.retie.model.BaseModel;
import net.valvato.retie.model.QQAccountModel;
import net.valvato.retie.model.submodel.SysItem;
import net.valvato.retie.storage.CacheDBHelper;
import net.valvato.retie.storage.GlobalDBHelper;

/**
 * Base of every request to the main server. A subclass sets mCommand ("c=...&a=...") and, when
 * needed, mURL, mHttpMethod and mApiFlag in its constructor. The two constructor flags are the cache
 * strategy: write a successful response to the cache, and read the cache first.
 */
public abstract class BaseApi<T extends BaseModel> {

	public static final String DEFAULT_URL = "http://retie.example/index.php?";

	protected String mCommand;

	protected String mURL = DEFAULT_URL;

	protected HttpClient.Method mHttpMethod = HttpClient.Method.GET;

	/**
	 * Direction of a toggle (+1 add, -1 remove), stored with a delayed request.
	 */
	protected int mApiFlag = 0;

	protected boolean mCacheable;

	protected boolean mReadCache;

	/**
	 * Raised by cancelAsyncRequest; a running request delivers nothing once it has changed.
	 */
	private int mCancelCount = 0;

	private Handler mHandler = new Handler(Looper.getMainLooper());

	public BaseApi(boolean cacheable, boolean readCache) {
		mCacheable = cacheable;
		mReadCache = readCache;
	}

	public void setCacheStrategy(boolean cacheable, boolean readCache) {
		mCacheable = cacheable;
		mReadCache = readCache;
	}

	public int getFlag() {
		return mApiFlag;
	}

	public abstract boolean isParamsValid(HashMap<String, Object> params);

	protected abstract T handleResponse(HttpResponse response) throws Exception;

	/**
	 * Turns a cached body back into a model; null counts as a cache miss.
	 */
	public T getCachedModel(String json) {
		return null;
	}

	/**
	 * The param names that make up the cache key. Null means every param the caller passed.
	 */
	protected ArrayList<String> getCacheKeyWords() {
		return null;
	}

	/**
	 * md5 of the command followed by "&key=value" for each key word, e.g.
	 * md5("c=article&a=channel&cnId=3").
	 */
	private String getCacheKey(HashMap<String, Object> params) {
		ArrayList<String> keyWords = getCacheKeyWords();
		if (keyWords == null) {
			keyWords = new ArrayList<String>(params.keySet());
			Collections.sort(keyWords);
		}
		StringBuilder sb = new StringBuilder(mCommand);
		for (String key : keyWords) {
			if (params.containsKey(key)) {
				sb.append("&").append(key).append("=").append(params.get(key));
			}
		}
		return Tools.md5(sb.toString());
	}

	private static HashMap<String, Object> merge(HashMap<String, Object> getParams,
			HashMap<String, Object> postParams) {
		HashMap<String, Object> all = new HashMap<String, Object>();
		if (getParams != null) {
			all.putAll(getParams);
		}
		if (postParams != null) {
			all.putAll(postParams);
		}
		return all;
	}

	/**
	 * Blocking request on the calling (worker) thread; it never reads the cache. A response with
	 * code 0 is cached when asked and its sys block applied.
	 */
	public T syncRequest(HashMap<String, Object> getParams, HashMap<String, Object> postParams,
			HashMap<String, Object> fileParams) throws Exception {
		HashMap<String, Object> all = merge(getParams, postParams);
		if (!isParamsValid(all)) {
			DEBUG.i("params not valid for " + mCommand + ": " + all.keySet());
		}
		String cacheKey = getCacheKey(all);

		HashMap<String, Object> get = merge(getParams, null);
		String[] pairs = mCommand.split("&");
		for (int i = 0; i < pairs.length; i++) {
			String[] pair = pairs[i].split("=");
			if (pair.length == 2) {
				get.put(pair[0], pair[1]);
			}
		}
		addCommonParams(get);
		get.put("sig", signParams(merge(get, postParams), true));

		HttpResponse response;
		if (postParams != null || fileParams != null || mHttpMethod == HttpClient.Method.POST) {
			String url = mURL + new HttpParams(get).getQueryString();
			response = HttpClient.getInstance().post(url, new HttpParams(postParams, fileParams));
		} else {
			response = HttpClient.getInstance().get(mURL, new HttpParams(get));
		}
		T model = handleResponse(response);
		if (model != null && model.getCode() == 0) {
			if (mCacheable) {
				CacheDBHelper.getInstance().save(cacheKey, response.responseBody);
			}
			applySys(model.getSys());
		}
		return model;
	}

	/**
	 * The JSON body under the key, or else a serialized model stored there, as
	 * SplashActivity does.
	 */
	private T readCache(HashMap<String, Object> params) {
		String key = getCacheKey(params);
		T model = null;
		try {
			String json = CacheDBHelper.getInstance().get(key);
			if (json != null) {
				model = getCachedModel(json);
			}
			if (model == null || model.getCode() != 0) {
				model = CacheDBHelper.getInstance().getSerializeObject(key);
			}
		} catch (Exception e) {
			model = null;
		}
		return model;
	}

	private void applySys(final SysItem sys) {
		if (sys == null) {
			return;
		}
		Config.CLOUD_CHANNEL_VERSION = sys.getChannel();
		Config.CLOUD_SPLASH_VERSION = sys.getSplash();
		Config.HTML_TEMPLATE_VERSION = sys.getView();
		String authKey = sys.getAuthKey();
		if (!Tools.stringIsNullOrEmpty(authKey)) {
			Config.PRIVATE_KEY = authKey;
			GlobalDBHelper.getInstance().saveAuthKey(authKey);
		}
		// The tip and the "my" badge are views, so the mark goes out on the main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				StatusMonitor.getInstance().sendMark(sys);
			}
		});
	}

	public void asyncRequest(HashMap<String, Object> getParams, AsyncListener<T> listener) {
		asyncRequest(getParams, null, null, listener);
	}

	public void asyncRequest(HashMap<String, Object> getParams, HashMap<String, Object> postParams,
			AsyncListener<T> listener) {
		asyncRequest(getParams, postParams, null, listener);
	}

	/**
	 * When the cache is read, a cached model goes first to onProgressUpdate(model, true); the
	 * network result then goes to onSucceed(model, false) or onFailed(msg). All run on the main
	 * thread. The listener may be null.
	 */
	public void asyncRequest(final HashMap<String, Object> getParams,
			final HashMap<String, Object> postParams, final HashMap<String, Object> fileParams,
			final AsyncListener<T> listener) {
		final int cancelCount = mCancelCount;
		final boolean readCache = mReadCache;
		AsyncRunnable<Void, T> task = new AsyncRunnable<Void, T>() {
			@Override
			protected T doInBackground() {
				if (readCache) {
					final T cached = readCache(merge(getParams, postParams));
					if (cached != null) {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								if (listener != null && cancelCount == mCancelCount) {
									listener.onProgressUpdate(cached, true);
								}
							}
						});
					}
				}
				try {
					T result = syncRequest(getParams, postParams, fileParams);
					if (result != null && result.getCode() == 0) {
						return result;
					}
					handleError(result == null ? "" : result.getMsg());
				} catch (Exception e) {
					handleError(e.getMessage() == null ? e.toString() : e.getMessage());
				}
				return null;
			}

			@Override
			protected void onPostExecute(T result) {
				if (result != null && listener != null && cancelCount == mCancelCount) {
					listener.onSucceed(result, false);
				}
			}

			@Override
			protected void onProgressFailed(String errorCode) {
				if (listener != null && cancelCount == mCancelCount) {
					listener.onFailed(errorCode);
				}
			}
		};
		task.execute();
	}

	/**
	 * Requests already sent still run, but deliver nothing. The object can be reused.
	 */
	public void cancelAsyncRequest() {
		mCancelCount++;
	}

	/**
	 * ts (seconds), imei, uin and skey of the stored QQ account ("" when none), ver, res, net, tag.
	 */
	public static void addCommonParams(HashMap<String, Object> params) {
		QQAccountModel account = GlobalDBHelper.getInstance().getQQAccount();
		params.put("ts", System.currentTimeMillis() / 1000);
		params.put("imei", Config.IMEI == null ? "" : Config.IMEI);
		params.put("uin", account == null || account.Uin == null ? "" : account.Uin);
		params.put("skey", account == null || account.Skey == null ? "" : account.Skey);
		params.put("ver", Config.VERSION_CODE);
		params.put("res", Config.RESOLUTION_INDEX);
		params.put("net", Config.NETWORK_TYPE);
		params.put("tag", Config.APP_START_TAG == null ? "" : Config.APP_START_TAG);
	}

	/**
	 * Lower-case hex md5 of the params sorted by key, joined as k=v with "&", then the public key,
	 * then the private key when asked.
	 */
	public static String signParams(HashMap<String, Object> params, boolean usePrivateKey) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(params).entrySet()) {
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(entry.getKey()).append("=").append(entry.getValue());
		}
		sb.append(Const.PUBLIC_KEY);
		if (usePrivateKey) {
			sb.append(Config.PRIVATE_KEY);
		}
		return Tools.md5(sb.toString());
	}

	/**
	 * A GET URL for a WebView: the caller's params and the common params, less the excluded keys,
	 * then sig.
	 */
	public static String getUrl(HashMap<String, Object> params, Set<String> excludedKeys) {
		HashMap<String, Object> all = new HashMap<String, Object>(params);
		addCommonParams(all);
		all.keySet().removeAll(excludedKeys);
		all.put("sig", signParams(all, true));
		return DEFAULT_URL + new HttpParams(all).getQueryString();
	}
}
