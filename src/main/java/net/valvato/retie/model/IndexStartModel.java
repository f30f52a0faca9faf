/*
 * Unpacks the startup reply, which bundles four other replies inside res, into four cached
 * sub-models that setters can also replace. Each is built by its own parseJson from the nested
 * block, so this class parses nothing itself beyond the envelope.
 */
package net.valvato.retie.model;

import java.io.Serializable;

import org.json.JSONException;

public class IndexStartModel extends BaseModel implements Serializable {

	private static final long serialVersionUID = -5309616668515963682L;

	private ArticleChannelModel mArticleChannelModel;
	private ChannelMyFollowModel mChannelMyFollowModel;
	private UpdateCheckModel mUpdateCheckModel;
	private UpdateSplashModel mUpdateSplashModel;

	public IndexStartModel(String json) {
		super(json);
	}

	public static IndexStartModel parseJson(String json) throws JSONException {
		IndexStartModel model = null;
		if (json != null) {
			model = new IndexStartModel(json);
			// A nonzero code leaves all four sub-models null.
			if (model.mCode == 0) {
				// Each sub-object is turned back into text and parsed again, and a missing article
				// channel, update check or splash gives null. ChannelMyFollowModel treats that text as a bare res when it has no "code" key.
				model.mArticleChannelModel = ArticleChannelModel
						.parseJson(model.mRes.optString("articlechannel", null));
				// Unlike the three optString reads, this calls toString on the object directly, so
				// it needs channelmyfollow present as an object.
				model.mChannelMyFollowModel = ChannelMyFollowModel
						.parseJson(model.mRes.optJSONObject("channelmyfollow")
								.toString());
				model.mUpdateCheckModel = UpdateCheckModel
						.parseJson(model.mRes.optString("updatecheck", null));
				model.mUpdateSplashModel = UpdateSplashModel
						.parseJson(model.mRes.optString("updatesplash", null));
			}
			// Runs for any non-null text, whatever the code, so getExt is the empty string here,
			// overriding any ext BaseModel read from res.
			model.mExt = "";
		}
		return model;
	}

	public ArticleChannelModel getArticleChannelModel() {
		return mArticleChannelModel;
	}

	public ChannelMyFollowModel getChannelMyFollowModel() {
		return mChannelMyFollowModel;
	}

	public UpdateCheckModel getUpdateCheckModel() {
		return mUpdateCheckModel;
	}

	public UpdateSplashModel getUpdateSplashModel() {
		return mUpdateSplashModel;
	}

	public void setArticleChannelModel(ArticleChannelModel mArticleChannelModel) {
		this.mArticleChannelModel = mArticleChannelModel;
	}

	public void setChannelMyFollowModel(
			ChannelMyFollowModel mChannelMyFollowModel) {
		this.mChannelMyFollowModel = mChannelMyFollowModel;
	}

	public void setUpdateCheckModel(UpdateCheckModel mUpdateCheckModel) {
		this.mUpdateCheckModel = mUpdateCheckModel;
	}

	public void setUpdateSplashModel(UpdateSplashModel mUpdateSplashModel) {
		this.mUpdateSplashModel = mUpdateSplashModel;
	}
}
