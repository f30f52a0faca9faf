/*
 * Queues user actions whose requests fail and replays them later in one batch. execute sends a
 * request, and only when it fails does it store the operation name, a compact form of the
 * parameters and the request's flag in the local database. checkDelayData refreshes the in-memory
 * hint that rows exist. flush uploads every stored row through the delay-update request and
 * records the highest row id sent. On success only rows up to that id are deleted, so rows added
 * during the upload survive, and isFlushing keeps two flushes from running at once.
 */
package net.valvato.retie.api;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.retie.model.UpdateDelayModel;
import net.valvato.retie.storage.ApiTrusteeDBHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 无网络环境下的用户操作委托
 */
public class ApiTrustee {

	private static ApiTrustee mInstance;

	/**
	 * Hint that queued rows exist. It is set after each stored failure and recomputed from the row
	 * count by checkDelayData, and flush does nothing while it is false.
	 */
	private boolean haveDelayData;

	public boolean isFlushing;

	/** The highest dataId of the flush in flight; rows stored after it are kept. */
	private int mFlushedId;

	/**
	 * Operation names callers pass to execute; each queued row is stored under one of them.
	 */
	public static final String SUBSCRIPTION = "subscription";
	
	public static final String ARTICLE = "article";

	public static final String COMMENT = "comment";

	public static final String FAVORITE = "favorite";

	public static ApiTrustee getInstance() {
		if (mInstance == null) {
			mInstance = new ApiTrustee();
		}
		return mInstance;
	}

	public void execute(final BaseApi api, HashMap<String, Object> getParams,
			HashMap<String, Object> postParams, final String operation) {

		// Post parameters are merged into getParams, so the caller's map changes and the stored
		// content covers both sets.
		if (postParams != null) {
			getParams.putAll(postParams);
		}
		String content;
		// Content is kept compact. For {aId=42} only "42" is stored. For two keys where one is
		// ext, ext is dropped and the other value is stored. Any other map is serialized whole as
		// a JSON object.
		if (getParams.size() == 1) {
			Collection<Object> valuesSet = getParams.values();
			Object[] values = valuesSet.toArray(new Object[]{ });
			content = values[0].toString();
		} else if (getParams.size() == 2 && getParams.containsKey("ext")) {
			HashMap<String, Object> paramsWithoutExt = new HashMap<String, Object>(getParams);
			paramsWithoutExt.remove("ext");
			Collection<Object> valuesSet = paramsWithoutExt.values();
			Object[] values = valuesSet.toArray(new Object[]{ });
			content = values[0].toString();
		} else {
			final JSONObject jsonObj = new JSONObject(getParams);
			content = jsonObj.toString();
		}
		api.asyncRequest(getParams, postParams, new AsyncListener () {

			@Override
			public void onProgressUpdate(Object result, boolean isCache) {
			}

			@Override
			public void onSucceed(Object result, boolean isCache) {
			}

			@Override
			public void onFailed(String error) {
				// Only a failed request is queued. The api flag is stored with the row, for
				// example 1 for praise and -1 for unpraise, so two opposite actions with the same
				// aId content stay distinct.
				ApiTrusteeDBHelper.getInstance().insertValue(operation,
						content, api.getFlag(), null);
				haveDelayData = true;
			}
		});
	}

	public void checkDelayData() {
		int count = ApiTrusteeDBHelper.getInstance().getCount();
		haveDelayData = count > 0;
	}

	public void flush() {
		if (haveDelayData && !isFlushing) {
			try {
				JSONObject allDelayData = ApiTrusteeDBHelper.getInstance().selectAll();
				if(allDelayData != null){
					// Finds the largest data id among the rows about to be sent; onSucceed deletes
					// rows up to this id.
					mFlushedId = 0;
					for (Iterator<String> ops = allDelayData.keys(); ops.hasNext(); ) {
						JSONArray rows = allDelayData.getJSONArray(ops.next());
						for (int i = 0; i < rows.length(); i++) {
							mFlushedId = Math.max(mFlushedId, rows.getJSONObject(i).getInt(ApiTrusteeDBHelper.KEY_DATA_ID));
						}
					}
					HashMap<String, Object> params = new HashMap<String, Object>();
					// The whole grouped set is sent as one JSON string in the data post parameter.
					params.put("data", allDelayData.toString());
					ApiFactory.getInstance().getUpdateDelayApi(false, false)
						.asyncRequest(null, params, mUpdateDelayListener);
					// Set after the request has started; both listener branches clear it, so the
					// next flush can run.
					isFlushing = true;
				}
			} catch (Exception e) {
				
			}
		}
	}

	private AsyncListener<UpdateDelayModel> mUpdateDelayListener = new AsyncListener<UpdateDelayModel>() {
		@Override
		public void onProgressUpdate(UpdateDelayModel value, boolean isCache) {
		}

		@Override
		public void onSucceed(UpdateDelayModel result, boolean isCache) {
			// Rows are deleted only after the server accepts them. On failure they stay, so the
			// next flush retries them. Rows stored while the flush was in flight stay too.
			ApiTrusteeDBHelper.getInstance().deleteUpTo(mFlushedId);
			// Recounts the rows, so haveDelayData stays true if new rows were stored during the
			// upload.
			checkDelayData();
			isFlushing = false;
		}

		@Override
		public void onFailed(String error) {
			isFlushing = false;
		}
	};
}
