/*
 * Reads a praise reply, taking aId and the praises count from res when the code is 0; absent keys
 * give 0, and a nonzero code leaves both at 0.
 */
package net.valvato.retie.model;

import org.json.JSONException;

public class PraiseModel extends BaseModel {

	private static final long serialVersionUID = -8148517992420389579L;
	private int mAId;
	private int mPraises;

	public PraiseModel(String json) {
		super(json);
	}

	public static PraiseModel parseJson(String json) throws JSONException {
		PraiseModel model = null;
		if (json != null) {
			model = new PraiseModel(json);
			if (model.mCode == 0) {
				model.mAId = model.mRes.optInt("aId", 0);
				model.mPraises = model.mRes.optInt("praises", 0);
				model.mExt = model.mRes.optString("ext", "");
			}
		}
		return model;
	}

	public int getAId() {
		return mAId;
	}

	public int getPraises() {
		return mPraises;
	}

}
