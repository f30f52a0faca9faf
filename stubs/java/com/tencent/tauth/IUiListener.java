// Stand-in for the QQ Connect SDK's share result listener (the form that answers with a JSONObject).
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
