/*
 * Base class for the app's fragment activities. It tracks whether the app is in the foreground in
 * Config, and listens on the status monitor's alarm channel while resumed. A back key press goes
 * first to a fragment listener, then to onBackKeyEvent, then to the platform. Subclasses drive
 * three overlays inside their own layout: a loading view, a banner, and an error or empty info
 * page. Tapping the info page calls the subclass's onLoadData to retry.
 */
package net.valvato.framework.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import net.valvato.framework.listener.StatusListener;
import net.valvato.framework.statusmonitor.StatusMonitor;
import net.valvato.framework.ui.listener.OnFragmentKeyDownListener;
import net.valvato.framework.ui.widget.Banner;
import net.valvato.framework.ui.widget.InfoPage;
import net.valvato.framework.ui.widget.Loading;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.app.ValvatoApp;
import net.valvato.retie.model.submodel.SysItem;

public abstract class BaseActivity extends FragmentActivity implements StatusListener{
	protected FragmentManager mFragmentManager;
	protected boolean		isExitApp =   false;
	private PreferenceManager.OnActivityResultListener   mOnActivityResultListener;
	/**
	 * Holds the most recently created activity for getInstance. Each onCreate overwrites it, and
	 * it is never cleared.
	 */
	private static BaseActivity   		mInstance;
	private OnFragmentKeyDownListener   mOnFragmentKeyDownListener;
	protected  Loading     mLoading;
	private Banner      mBanner;
	private InfoPage   mInfoPage;
	public static BaseActivity getInstance() {
		return mInstance;
	}


	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		mFragmentManager = getSupportFragmentManager();
		mInstance = this;
		// The listener is registered before super.onCreate. onResume registers it again because
		// onPause removes it each time the activity leaves the foreground.
		StatusMonitor.getInstance().registerListener(StatusMonitor.ALARM_STATE, this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Config.IS_APP_FOREGROUND = true;
		StatusMonitor.getInstance().registerListener(StatusMonitor.ALARM_STATE, this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The foreground flag is cleared here and set again in onResume, so it is true only
		// between those two calls.
		Config.IS_APP_FOREGROUND = false;
		StatusMonitor.getInstance().unRegisterListener(StatusMonitor.ALARM_STATE,
				this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Config.APP_START_TAG = "2";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mOnActivityResultListener != null) {
			mOnActivityResultListener.onActivityResult(requestCode, resultCode,
					data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The back key goes to the first handler that returns true: the fragment listener, then
		// onBackKeyEvent, then super. With no listener set, onBackKeyEvent finishes the activity
		// and returns true.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handled = false;
			if (mOnFragmentKeyDownListener != null) {
				handled = mOnFragmentKeyDownListener.onBackKeyDown();
			}
			if (!handled) {
				handled = onBackKeyEvent();
			}
			if (!handled) {
				handled = super.onKeyDown(keyCode, event);
			}
		}else{
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isExitApp) {
			ValvatoApp.getInstance().onTerminate();
		}
	}

	/**
	 * Both branches finish the activity and report the key as handled. Subclasses override this to
	 * keep the activity open.
	 */
	protected boolean onBackKeyEvent() {
		if (isExitApp) {
			finish();
		} else {
			finish();
		}
		return true;
	}

	public PreferenceManager.OnActivityResultListener getOnActivityResultListener() {
		return mOnActivityResultListener;
	}

	public void setOnActivityResultListener(
			PreferenceManager.OnActivityResultListener onActivityResultListener) {
		this.mOnActivityResultListener = onActivityResultListener;
	}


	
	/**
	 * The error and empty pages call onLoadData when tapped. onLoadCancelled is not called from
	 * this class.
	 */
	protected abstract void onLoadData();
	protected abstract void onLoadCancelled();

	
	public void   showLoading(String loadingText){
		showLoading(loadingText, R.id.activity_base_layout);
	}
	
	public void   showLoading(String loadingText, int parentViewId){
		// Each call replaces the previous loading view with a new one in the given parent. A null
		// text falls back to the loading_text string.
		dismissLoading();
		mLoading = new  Loading(this, (ViewGroup)findViewById(parentViewId));
		if(loadingText == null){
			loadingText = getString(R.string.loading_text);
		}
		mLoading.showLoading(loadingText);
	}
	
	public void   dismissLoading(){
		if(mLoading != null){
			mLoading.dismissLoading();
		}
	}
	
	
	public void     setOnFragmentKeyDownListener(OnFragmentKeyDownListener listener){
		mOnFragmentKeyDownListener = listener;
	}
	
	/**
	 * The last argument is not read; this overload passes main_layout as the parent.
	 */
	public  void    showBanner(String bannerText, 
			View.OnClickListener onBannerClickListener, boolean isAutoClose, long duration, Object newParam){
		showBanner(bannerText, onBannerClickListener, isAutoClose, duration, R.id.main_layout);
	}
	
	public  void    showBanner(String bannerText, 
			View.OnClickListener onBannerClickListener, boolean isAutoClose, long duration, int parentViewId){
		if(parentViewId == 0)
			parentViewId = R.id.main_layout;
		// The banner is built only once, so the parent id counts only on the first call. A 0 id
		// means main_layout.
		if(mBanner == null){
			mBanner = new Banner(this, (ViewGroup)findViewById(parentViewId));
		}
		mBanner.setAutoClose(isAutoClose, duration);
		mBanner.show(bannerText, onBannerClickListener);
	}
	
	public void     dismissBanner(){
		if(mBanner != null){
			mBanner.dismiss();
		}
	}
	

	private void    setNewInfoPage(int parentViewId){
		// Any previous page is hidden before a new one is built in the given parent, so only the
		// newest page is kept.
		hideError();
		mInfoPage = new InfoPage(this, (ViewGroup)findViewById(parentViewId));
	}
	
	protected void  showError(String errorText, int parentViewId){
		setNewInfoPage(parentViewId);
		if(errorText == null){
			errorText = getString(R.string.default_error_text);
		}
		if(mInfoPage != null){
			mInfoPage.showInfo(errorText, R.drawable.icon_loading_failed);
			setOnInfoClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the page removes the page and retries the load.
					hideError();
					onLoadData();
				}
			});
		}
	}
	

	protected void  showEmpty(String emptyText, int emptyImgId, int parentViewId){
		// A 0 parent id means activity_base_layout and a 0 image id means the loading-failed icon.
		// So showEmpty() gets the default text, that icon and the base layout.
		setNewInfoPage(parentViewId==0?R.id.activity_base_layout:parentViewId);
		if(emptyText == null){
			emptyText = getString(R.string.default_empty_text);
		}
		if(mInfoPage != null){
			int emptyImageId = emptyImgId == 0 ? R.drawable.icon_loading_failed
					: emptyImgId;
			mInfoPage.showInfo(emptyText, emptyImageId);
			setOnInfoClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideEmpty();
					onLoadData();
				}
			});
		}
	}
	
	protected void    showError(){
		showError(null);
	}
	protected void    showEmpty(){
		showEmpty(null, 0, 0);
	}
	protected void  showError(int parentViewId){
		showError(null, parentViewId);
	}
	protected void  showError(String errorText){
		showError(errorText, R.id.activity_base_layout);
	}
	protected void  hideError(){
		if(mInfoPage != null)
			mInfoPage.hideInfo();
	}

	protected void  hideEmpty(){
		if(mInfoPage != null)
			mInfoPage.hideInfo();
	}
	protected void setOnInfoClickListener(View.OnClickListener l){
		if(mInfoPage != null)
			mInfoPage.setOnClickListener(l);
	}

	/**
	 * The status callbacks do nothing here; subclasses override them to react to alarms received
	 * while resumed.
	 */
	@Override
	public void onReceiveStatusAlarm(String alarmMsg,
			View.OnClickListener alarmAction, boolean isAutoClose, long duration) {
		
	}

	@Override
	public void onReceiveStatusMark(SysItem sys) {
		
	}

	@Override
	public void onDismissStatusAlarm() {
		
	}

}
