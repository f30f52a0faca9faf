/*
 * Startup screen that shows a splash image while a background task fetches the start-up payload
 * from the server, caches it and then either opens the main screen or holds for an upgrade prompt.
 * onCreate starts that task alongside one-time shortcut creation, a single location upload and
 * analytics setup. The flags hasUpdate and hasForceUpdate are written by the upgrade logic and
 * read when the task finishes and when an activity result comes back, so they decide where the
 * user goes next. The splash image shown here is the one that a previous launch downloaded and
 * stored.
 */
package net.valvato.retie.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.mobclick.android.MobclickAgent;
import com.tencent.map.lbsapi.api.SOSOMapLBSApi;
import com.tencent.map.lbsapi.api.SOSOMapLBSApiListener;
import com.tencent.map.lbsapi.api.SOSOMapLBSApiResult;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;

import java.util.HashMap;

import net.valvato.framework.asynctask.AsyncRunnable;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.dialog.ConfirmDialog;
import net.valvato.retie.Config;
import net.valvato.retie.Const;
import net.valvato.retie.R;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.model.IndexStartModel;
import net.valvato.retie.model.PortalChannelModel;
import net.valvato.retie.model.UpdateCheckModel;
import net.valvato.retie.model.UpdateSplashModel;
import net.valvato.retie.storage.CacheDBHelper;
import net.valvato.retie.storage.ChannelDBHelper;
import net.valvato.retie.storage.GlobalDBHelper;
import net.valvato.retie.storage.SplashDBHelper;

public class SplashActivity extends FragmentActivity {
	/**
	 * Set when an upgrade dialog is shown, so the task's completion does not enter the main
	 * screen; the dialog buttons do that instead.
	 */
	private boolean hasUpdate = false;
	/**
	 * Set only after the user accepts a forced upgrade; onActivityResult then closes the app
	 * instead of entering it.
	 */
	private boolean hasForceUpdate = false;
	private GlobalDBHelper mGlobalDBHelper = GlobalDBHelper.getInstance();
	private AsyncRunnable<Void, Boolean> mInitTask = new AsyncRunnable<Void, Boolean>(0) {
		@Override
		protected final Boolean doInBackground() {
			// A null result means the request failed. The last cached model is then reused with
			// its update, splash, articles and sys parts cleared, so stale prompts and splash
			// changes are not applied again.
			IndexStartModel indexStartModel = checkIndexStart();
			
			if(indexStartModel == null) {
				indexStartModel = mGlobalDBHelper.getIndexStartModel();
				if(indexStartModel != null) {
					indexStartModel.setUpdateCheckModel(null);
					indexStartModel.setUpdateSplashModel(null);
					indexStartModel.getArticleChannelModel().getArticles().clear();
					indexStartModel.setSys(null);
				}
			} else {
				// The fresh article channel is also stored in the general cache under the article
				// API's key for its channel id, so that API can be served from the cache.
				int cnId = indexStartModel.getArticleChannelModel().getCnId();
				String cacheKey = ApiFactory.getInstance().getArticleChannelApi(true, true).getCacheKey(cnId);
				CacheDBHelper.getInstance().saveSerializeObject(cacheKey, indexStartModel.getArticleChannelModel());
			}
			
			if(indexStartModel != null) {
				mGlobalDBHelper.saveIndexStartModel(indexStartModel);
				checkSplash(indexStartModel.getUpdateSplashModel());
				checkUpdate(indexStartModel.getUpdateCheckModel());
			}
				
			// Runs whether or not any start-up model was available.
			ApiTrustee.getInstance().checkDelayData();
			
			// Always true, so entry depends only on hasUpdate.
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result && !hasUpdate) {
				enter();
			}
		}
	};
	private IWXAPI mIWXAPI;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		XiaomiUpdateAgent.update(this);
		loadSplash();
		createShortCut();
		mInitTask.execute();
		uploadLbs();
		// 微信SDK手机端API   
	    DEBUG.i("register wx");
		// Registers the app with the messaging SDK. The result is only logged and does not affect
		// startup.
		mIWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", Const.WX_CHECK_SIG);
		DEBUG.i("register wx result:" + mIWXAPI.registerApp("YOUR_WX_APP_ID"));
		
		// Always called with true, so the debug branch of initMTAConfig is the one taken.
		initMTAConfig(true);
	}
	
	private void loadSplash() {
		UpdateSplashModel splashModel = SplashDBHelper.getInstance().getSplashModel();
		long currentTime = System.currentTimeMillis();
		ImageView splashImage = (ImageView)findViewById(R.id.splash_image);
		// Begin and end are stored in seconds and multiplied by 1000 to compare with milliseconds.
		// For example, begin 100 and end 200 show the downloaded image only while the clock is
		// between 100000 and 200000 ms; otherwise, or with no stored model, the bundled background
		// is used.
		if(splashModel == null || splashModel.getBegin()*1000L > currentTime || currentTime > splashModel.getEnd()*1000L) {
			splashImage.setImageResource(R.drawable.splash_activity_bg);
		} else {
			// The file name is the splash path plus the begin value, the same name checkSplash
			// downloads to.
			Bitmap bmp = ImageLoader.loadImageFromFile(ImageLoader.getSplashPath(this)+splashModel.getBegin(), 0, 0);
			splashImage.setImageBitmap(bmp);
		}
	}
	
	private void enter() {
		// The start tag is set before MainActivity is launched. Finishing the splash removes it
		// from the back stack.
		Config.APP_START_TAG = "1";
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private IndexStartModel checkIndexStart() {
		IndexStartModel indexStartModel = null;
		
		try {
			HashMap<String, Object> getParams = new HashMap<String, Object>();
			// Sends the installed version code, device brand and model, and the current splash
			// version to the start endpoint.
			getParams.put("versionId", Config.VERSION_CODE);
			getParams.put("device", android.os.Build.BRAND + " " + android.os.Build.MODEL);
			getParams.put("splashId", Config.CLOUD_SPLASH_VERSION);

			indexStartModel = ApiFactory.getInstance().getIndexStartApi(true, true)
			.syncRequest(getParams, null, null);
			
		} catch(Exception e) {
			DEBUG.e("Read index/start Error.", e);
		}
		
		return indexStartModel;
	}
	
	private void checkUpdate(UpdateCheckModel updateCheckModel) {
		// Does nothing unless the server's version id is higher than the installed one.
		if(updateCheckModel != null && updateCheckModel.getVersionId() > Config.VERSION_CODE) {
			Config.HAVE_NEW_VERSION = true;
			String versionInDB = mGlobalDBHelper.get("new_version");
			final String url = updateCheckModel.getDownloadUrl();
			final ConfirmDialog confirmDialog = ConfirmDialog.newInstance();
			confirmDialog.setMessage(updateCheckModel.getBrief());
			confirmDialog.setTitle("升级提示");
			// A forced update offers only an upgrade button, so the user cannot continue into the
			// app from this dialog.
			if(updateCheckModel.getForce() == 1) {
				hasUpdate = true;
				confirmDialog.setPositiveBtn("升级", new View.OnClickListener() {
					
					public void onClick(View v) {
						confirmDialog.dismiss();
						Tools.gotoUrlByWebView(SplashActivity.this, url, true);
						
						hasForceUpdate = true;
					}
				});
				confirmDialog.show(getSupportFragmentManager(), "confirm_dialog");
			} else if(updateCheckModel.getVersionId() > Integer.parseInt(versionInDB)) {
				hasUpdate = true;
				mGlobalDBHelper.save("new_version", updateCheckModel.getVersionId()+"");
				confirmDialog.setPositiveBtn("升级", new View.OnClickListener() {
					
					public void onClick(View v) {
						confirmDialog.dismiss();
						// Both buttons enter the main screen, so declining an optional update
						// still continues into the app.
						enter();
						Tools.gotoUrlByWebView(SplashActivity.this, url, true);
					}
				});
				confirmDialog.setNegativeBtn(null, new View.OnClickListener() {
					public void onClick(View v) {
						confirmDialog.dismiss();
						enter();
					}
				});
				confirmDialog.show(getSupportFragmentManager(), "confirm_dialog");
			}	
		}
	}
	
	private void checkSplash(UpdateSplashModel newSplashModel) {
		if(newSplashModel != null) {
			try {
				UpdateSplashModel oldSplashModel = SplashDBHelper.getInstance().getSplashModel();
				// The image is downloaded only when no splash is stored or the new splash id is
				// higher. The model is saved either way, which refreshes its begin and end times.
				if(oldSplashModel == null || oldSplashModel.getSplashId() < newSplashModel.getSplashId()) {
					new ImageLoader.AsyncImageTask(
							newSplashModel.getSplashUrl(),
							ImageLoader.getSplashPath(this)+newSplashModel.getBegin(),
							null, 0, 0, null, false)
					.execute();
				}
				SplashDBHelper.getInstance().save(newSplashModel);
			} catch(Exception e) {
				DEBUG.e("Check Splash Error.", e);
			}
		}
	}

	private void createShortCut() {
		String createdShortCut = mGlobalDBHelper.get("created_shortcut");
		// The "created_shortcut" flag set to "1" makes this run once per install. The "duplicate"
		// extra also asks the launcher not to add a second copy.
		if(!"1".equals(createdShortCut)) {
			Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");  
			// 快捷方式名称  
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.appname));  
			shortcut.putExtra("duplicate", false); // 不允许重复创建  
			// 快捷方式的动作  
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN); 
			// The shortcut relaunches this splash activity rather than the main screen.
			shortcutIntent.setClassName(this, getClass().getName());
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);  
			// 快捷方式的图标  
			Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);  
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);  
			sendBroadcast(shortcut);
			mGlobalDBHelper.save("created_shortcut", "1");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returning result finishes the app after a forced upgrade and otherwise continues
		// into the main screen.
		if(hasForceUpdate) {
			finish();
		} else {
			enter();
		}
	}
	
	@Deprecated
	private void getChannels() {
		try {
			PortalChannelModel model = ApiFactory.getInstance()
												  .getPortalChannelApi(false, false)
												  .syncRequest(null, null, null);
			if(model != null && model.getChannels() != null) {
				// Existing channels are cleared before the new list is saved, so the stored set
				// matches the server's list exactly. The channel version comes from the model's
				// sys part.
				ChannelDBHelper.getInstance().deleteAll();
				ChannelDBHelper.getInstance().saveAll(model.getChannels());
				mGlobalDBHelper.saveChannelVersion(model.getSys().getChannel());
			}
		} catch(Exception e) {
			DEBUG.e("Read Channel Error.", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both analytics services are paired with their onPause calls below to track this screen's
		// sessions.
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}
	
	private void initMTAConfig(boolean isDebugMode) {
		if (isDebugMode) {
			StatConfig.setDebugEnable(true);// 根据情况，决定是否开启MTA调试模式
			StatConfig.setStatSendStrategy(StatReportStrategy.INSTANT);// 调试时建议设置
		} else {
			StatConfig.setDebugEnable(false);
			// Only outside debug mode are uncaught exceptions reported, and data is sent on app
			// launch instead of immediately.
			StatConfig.setAutoExceptionCaught(true);
			StatConfig.setStatSendStrategy(StatReportStrategy.APP_LAUNCH);// 根据情况，选择发送策略
		}
	}
	
	private void uploadLbs() {
		DEBUG.i("+++++ lbs upload:start");
        // If the registration code fails verification, no location is requested.
        if (!SOSOMapLBSApi.getInstance().verifyRegCode("DailyPopThreads", "YOUR_LBS_REG_CODE")) {
        } else {
			// Arguments follow the listener constructor order: request type 1, geo type 0, level
			// 0, delay 1.
			mListener = new LocListener(1, 0,0,1 );
	        SOSOMapLBSApi.getInstance().requestLocationUpdate(getApplicationContext(), mListener);
	        SOSOMapLBSApi.getInstance().setGPSUpdateInterval(1000);
	        DEBUG.i("+++++ lbs upload:get location data");
        }
	}
	
	LocListener mListener;
    public class LocListener extends SOSOMapLBSApiListener{
     	public LocListener(int reqtype,int reqgeotype,int reqlevel,int reqdelay) {
    		super(reqtype,reqgeotype,reqlevel,reqdelay);
    	}
    	@Override
    	public void onLocationUpdate(SOSOMapLBSApiResult locRes) {
    		// A null result or error code -1 or 2 stops updates without uploading. Any other
    		// result is treated as a fix.
    		if(locRes == null || locRes.ErrorCode == -1 || locRes.ErrorCode == 2){
    			SOSOMapLBSApi.getInstance().removeLocationUpdate();
    		}else{
    			double lat = locRes.Latitude;
    			double lon = locRes.Longitude;
    			
        		DEBUG.i("+++++ lbs upload:geted lat:" + lat);
    			// Longitude is passed before latitude. Updates stop after this first fix, so at
    			// most one location is uploaded per launch.
    			Tools.uploadLBS(lon + "", lat + "");
        		SOSOMapLBSApi.getInstance().removeLocationUpdate();
    		}
    	}
    }
}
