/*
 * Settings screen shown as a full-screen dialog. It toggles picture and push modes, binds or
 * unbinds the login account, clears the download cache, opens two sub-screens and checks for
 * updates. Each preference change is written through GlobalDBHelper and copied into static Config
 * fields. bindQQInfo draws the account area from the stored account, and it is redrawn after a
 * login reports success through onSuccess and after logout. The views are looked up in
 * onCreateView, so bindQQInfo and the click handlers depend on it having run, and onDestroy drops
 * those references.
 */
package net.valvato.retie.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.fb.UMFeedbackService;

import java.text.DecimalFormat;

import net.valvato.framework.asynctask.AsyncRunnable;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.dialog.ConfirmDialog;
import net.valvato.framework.ui.dialog.LoadingDialog;
import net.valvato.framework.ui.fragment.BaseFullScreenDialogFragment;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.activity.QQLogin;
import net.valvato.retie.app.ValvatoApp;
import net.valvato.retie.model.QQAccountModel;
import net.valvato.retie.model.UpdateCheckModel;
import net.valvato.retie.receiver.MyTagReceiver;
import net.valvato.retie.storage.DownloadDBHelper;
import net.valvato.retie.storage.GlobalDBHelper;
import net.valvato.retie.view.SwitchView;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginListener;
import oicq.wlogin_sdk.tools.util;

/**
 * Also acts as the login callback: QQLogin.loginCallBack is pointed at this instance just after
 * the login screen is started.
 */
public class MoreTagFragment extends BaseFullScreenDialogFragment implements QQLogin.ILoginCallback<Object> {

	public TextView bind_qq_info;
	private Button bind_qq_tv;

	/**
	 * Static hook assigned elsewhere. It gets onSuccess(null) after a logout and onFailure(null)
	 * when the user accepts an upgrade. Being static, it is shared by every instance and outlives
	 * this fragment.
	 */
	public static QQLogin.ILoginCallback<Object> logOutCallBack;
	private Button cancel_qq_bind;
	private ImageView qq_uin_icon;
	/**
	 * Replaces the shown picture with Tools.getCircleBitmap(loadedImage, 16). A null bitmap leaves
	 * the view unchanged.
	 */
	private ImageLoader.ImageLoaderListener imageLoaderListener = new ImageLoader.ImageLoaderListener() {

		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				((ImageView) view).setImageBitmap(Tools.getCircleBitmap(loadedImage, 16));
			}
		}
	};
	private LoadingDialog mLoadingDialog;

	/**
	 * Drops the view and listener references held by this fragment. Any handler or task that runs
	 * after this finds these fields null.
	 */
	@Override
	public void onDestroy() {
		cancel_qq_bind = null;
		bind_qq_info = null;
		bind_qq_tv = null;
		qq_uin_icon = null;
		imageLoaderListener = null;
		updateCheckModel = null;
		mListener = null;
		logoutClickListener = null;
		mCacheSize = null;
		update_setting = null;
		super.onDestroy();
	}

	/**
	 * Login SDK callbacks that each store a newly created QQAccountModel. The password path stores
	 * it whatever ret is, and the passwordless path only when ret equals 13 + 2.
	 */
	WtloginListener mListener = new WtloginListener() {

		@Override
		public void OnGetStWithPasswd(String userAccount, long dwSrcAppid, int dwMainSigMap, long dwSubDstAppid, String userPasswd, WUserSigInfo userSigInfo, int ret) {
			QQAccountModel account = new QQAccountModel();
			GlobalDBHelper.getInstance().saveQQAccount(account);
		}

		@Override
		public void OnGetStWithoutPasswd(String uin, long dwSrcAppid, long dwDstAppid, int dwMainSigMap, long dwSubDstAppid, oicq.wlogin_sdk.request.WUserSigInfo userSigInfo, int ret) {
			if (ret == (13 + 2)) {
				QQAccountModel account = new QQAccountModel();
				GlobalDBHelper.getInstance().saveQQAccount(account);
			}
		}
	};
	private View update_setting;
	/**
	 * Asks for confirmation first. The negative button carries the logout action, and the positive
	 * button only closes the dialog.
	 */
	private OnClickListener logoutClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			final ConfirmDialog confirmDialog = ConfirmDialog.newInstance();
			confirmDialog.setTitle("退出登录");
			confirmDialog.setMessage("您的订阅和收藏信息在退出登录后将不再显示。");
			confirmDialog.setNegativeBtn("退出登录", new View.OnClickListener() {

				public void onClick(View v) {
					confirmDialog.dismiss();
					// The account must be read before it is overwritten below, because its Uin is
					// needed to clear the SDK's saved login data and for the log line.
					QQAccountModel account = GlobalDBHelper.getInstance().getQQAccount();
					QQLogin.LoginHelper mLoginHelper = new QQLogin.LoginHelper(mActivity.getApplicationContext());
					mLoginHelper.SetListener(null);
					mLoginHelper.SetTkTimeOut(0);
					util.LOG_LEVEL = 1;
					mLoginHelper.InitShareService();
					mLoginHelper.ClearUserLoginData(String.format("%s", account.Uin), QQLogin.mAppid);

					// clean QQ
					GlobalDBHelper.getInstance().saveQQAccount(new QQAccountModel());
					DEBUG.i("====qq_logout_submit====" + account.Uin);

					// After the empty model is stored, bindQQInfo finds no Uin and switches to the
					// unbound layout. The flags and the broadcast then mark favorites and
					// subscriptions as changed for other screens.
					bindQQInfo();
					Config.setQQLoginStatus(null);
					Config.FAVORITE_CHANGED = true;
					Config.SUBSCRIPTION_CHANGED = true;
					MyTagReceiver.sendBroadcast();
					if (logOutCallBack != null) {
						logOutCallBack.onSuccess(null);
					}

					// Closes this settings screen once logout has finished.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.remove(MoreTagFragment.this);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();

				}
			});
			confirmDialog.setPositiveBtn("取消", new View.OnClickListener() {

				public void onClick(View v) {
					confirmDialog.dismiss();
				}
			});
			confirmDialog.show(mActivity.getSupportFragmentManager(), "confirm_dialog");
		}
	};
	/**
	 * Set by the update task on its background thread and read again in onPostExecute.
	 */
	private UpdateCheckModel updateCheckModel = null;

	private TextView mCacheSize = null;

	public static MoreTagFragment newInstance() {
		MoreTagFragment moreFragment = new MoreTagFragment();
		return moreFragment;
	}

	/**
	 * A single task instance held in a field. checkUpdate assigns and shows mLoadingDialog before
	 * executing it, and onPostExecute depends on that dialog existing when it dismisses it.
	 */
	private AsyncRunnable<Void, UpdateCheckModel> mUpdateTask = new AsyncRunnable<Void, UpdateCheckModel>(0) {
		@Override
		protected UpdateCheckModel doInBackground() {
			updateCheckModel = Tools.getUpdateCheckModel(Config.VERSION_CODE);
			return updateCheckModel;
		}

		@Override
		protected void onPostExecute(UpdateCheckModel result) {
			mLoadingDialog.dismiss();
			// Offers the upgrade only when the server's version id is greater than
			// Config.VERSION_CODE, for example 12 against 11. A null result, or an equal or lower
			// id, shows the up-to-date toast instead.
			if (updateCheckModel != null && updateCheckModel.getVersionId() > Config.VERSION_CODE) {
				final String url = updateCheckModel.getDownloadUrl();
				final ConfirmDialog confirmDialog = ConfirmDialog.newInstance();
				confirmDialog.setTitle("升级提示");
				confirmDialog.setMessage(updateCheckModel.getBrief());

				confirmDialog.setPositiveBtn("升级", new View.OnClickListener() {

					public void onClick(View v) {
						if (logOutCallBack != null) {
							logOutCallBack.onFailure(null);
						}
						confirmDialog.dismiss();
						// Stores the offered version id under "new_version" before the download
						// page opens in a web view.
						GlobalDBHelper.getInstance().save("new_version", updateCheckModel.getVersionId() + "");
						Tools.gotoUrlByWebView(mActivity, url, true);
					}
				});
				confirmDialog.setNegativeBtn("取消", new View.OnClickListener() {

					public void onClick(View v) {
						confirmDialog.dismiss();
					}
				});
				confirmDialog.show(mActivity.getSupportFragmentManager(), "confirm_dialog");
			} else {
				CustomToast.getInstance(mActivity).showToast("当前已是最新版本");
			}
		}

	};

	/**
	 * Called by the login screen after a successful login. It redraws the account area and marks
	 * favorites and subscriptions as changed.
	 */
	@Override
	public void onSuccess(Object t) {
		bindQQInfo();
		Config.FAVORITE_CHANGED = true;
		Config.SUBSCRIPTION_CHANGED = true;
	}

	@Override
	public void onFailure(Object t) {

	}

	public void onUpdate(Object t) {

	}

	/**
	 * An account counts as bound only when it is non-null and has a non-empty Uin. When bound, it
	 * shows the nickname and the unbind button and loads the avatar, using ImageUrl if set and
	 * otherwise an address built from the Uin with a host number from Tools.getRandomInt(1, 4).
	 * When unbound, it shows the bind button and the default avatar.
	 */
	private void bindQQInfo() {
		final QQAccountModel account = GlobalDBHelper.getInstance().getQQAccount();
		if (account != null && !Tools.stringIsNullOrEmpty(account.Uin)) {
			bind_qq_info.setText(account.Nick);
			cancel_qq_bind.setVisibility(View.VISIBLE);
			bind_qq_tv.setVisibility(View.GONE);
			bind_qq_info.setVisibility(View.VISIBLE);
			// QQ_icon
			DEBUG.i("http://qlogo1.store.qq.com/qzone/" + account.Uin + "/" + account.Uin + "/100");
			String url = "";
			if (Tools.stringIsNullOrEmpty(account.ImageUrl)) {
				url = String.format("http://qlogo%d.store.qq.com/qzone/%s/%s/100", Tools.getRandomInt(1, 4), account.Uin, account.Uin);
			} else {
				url = account.ImageUrl;
			}
			DEBUG.i("=====QQ ICON URL=========" + url);
			ImageLoader.loadImageForce(mActivity, url, qq_uin_icon, imageLoaderListener);
			// Removes the login handler left from the unbound state, so tapping the avatar does
			// nothing while an account is bound.
			qq_uin_icon.setOnClickListener(null);
		} else {
			cancel_qq_bind.setVisibility(View.GONE);
			bind_qq_tv.setVisibility(View.VISIBLE);
			bind_qq_info.setVisibility(View.GONE);
			qq_uin_icon.setImageResource(R.drawable.avatar_default);
			// In the unbound state the avatar works as a second login button, behaving the same as
			// bind_qq_tv.
			qq_uin_icon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mActivity, QQLogin.class);
					mActivity.startActivity(intent);
					QQLogin.loginCallBack = MoreTagFragment.this;

				}
			});

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.more, null);
		TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);
		titleBar.setTitle("设置");
		titleBar.setLeftBtn(R.drawable.back_btn_unselect, new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		titleBar.setRightBtnVisibility(false);
		titleBar.setTipsVisibility(false);
		// 无图模式
		final SwitchView image_mode_show = (SwitchView) view.findViewById(R.id.image_mode_show);
		image_mode_show.setOnChangedListener(new SwitchView.OnChangedListener() {

			@Override
			public void OnChanged(SwitchView wiperSwitch, boolean checkState) {
				// Checked means pictures are shown and is stored as 0, and unchecked is stored as
				// 1. Tools.setConfigIsShowPic then applies the stored mode.
				image_mode_show.setChecked(checkState);
				Tools.Statistics(mActivity, checkState ? "c_3g_picture_open" : "c_3g_picture_close");
				GlobalDBHelper.getInstance().savePicMod(checkState ? 0 : 1);
				Tools.setConfigIsShowPic();
			}
		});
		// Only a stored 1 shows the switch off. Any other value, including 0, shows it on.
		image_mode_show.setChecked(GlobalDBHelper.getInstance().getPicMod() != 1 ? true : false);

		// 推送
		final SwitchView articlePush = (SwitchView) view.findViewById(R.id.article_push);
		// Uses the opposite encoding from picture mode: only a stored 1 shows push as on, and any
		// other value shows it off.
		articlePush.setChecked(GlobalDBHelper.getInstance().getPushMod() == 1 ? true : false);
		articlePush.setOnChangedListener(new SwitchView.OnChangedListener() {

			@Override
			public void OnChanged(SwitchView wiperSwitch, boolean checkState) {
				GlobalDBHelper.getInstance().savePushMod(checkState ? 1 : 0);
				articlePush.setChecked(checkState);
				Config.IS_PUSHING = checkState;
				if (Config.IS_PUSHING) {
					Tools.Statistics(mActivity, "c_push_open");
					// The same polling service is also started and stopped by the message switch
					// in MsgSendSetFragment.
					ValvatoApp.getInstance().sendPollingService();
				} else {
					Tools.Statistics(mActivity, "c_push_close");
					ValvatoApp.getInstance().stopPollingService();
				}

			}
		});

		bind_qq_tv = (Button) view.findViewById(R.id.bind_qq_tv);
		bind_qq_tv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, QQLogin.class);
				mActivity.startActivity(intent);
				QQLogin.loginCallBack = MoreTagFragment.this;
			}
		});
		bind_qq_info = (TextView) view.findViewById(R.id.bind_qq_info);
		qq_uin_icon = ((ImageView) view.findViewById(R.id.qq_uin_icon));
		cancel_qq_bind = ((Button) view.findViewById(R.id.cancel_qq_bind));
		// bindQQInfo must run after all four account views are assigned, since it touches each of
		// them.
		view.findViewById(R.id.cancel_qq_bind).setOnClickListener(logoutClickListener);
		bindQQInfo();

		// 清除Cache
		view.findViewById(R.id.clear_cache).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				DownloadDBHelper.getInstance().getTotalSize();
				clearCachedData();
			}
		});
		mCacheSize = (TextView) view.findViewById(R.id.cachesize);
		DecimalFormat df2 = new DecimalFormat("0.00");
		// The total is divided by 1024 twice and shown with two decimals, so 3,145,728 is
		// displayed as "3.00MB".
		String cachesize = df2.format(DownloadDBHelper.getInstance().getTotalSize() / 1024.0 / 1024.0);

		mCacheSize.setText(cachesize + "MB");

		view.findViewById(R.id.msg_send_set_group).setOnClickListener(new OnClickListener() {
			// A per-listener lock that ignores taps for 1000 ms after one opens the sub-screen, so
			// a double tap does not stack two copies. mCacheSize serves only as a view to post the
			// reset on.
			boolean isMsgSendClickLock = false;

			@Override
			public void onClick(View v) {
				if (!isMsgSendClickLock) {
					isMsgSendClickLock = true;
					MsgSendSetFragment.newInstance().show(getChildFragmentManager(), MsgSendSetFragment.class.getName());
					mCacheSize.postDelayed(new Runnable() {

						@Override
						public void run() {
							isMsgSendClickLock = false;
						}
					}, 1000);
				}
			}
		});
		view.findViewById(R.id.about_group).setOnClickListener(new View.OnClickListener() {
			boolean isAboutClickLock = false;

			public void onClick(View v) {
				if (!isAboutClickLock) {
					isAboutClickLock = true;
					// Unlike the message settings screen, this one is shown through the parent
					// fragment manager rather than the child one.
					AboutFragment.newInstance().show(getFragmentManager(), "");
					mCacheSize.postDelayed(new Runnable() {

						@Override
						public void run() {
							isAboutClickLock = false;
						}
					}, 1000);
				}
			}
		});

		view.findViewById(R.id.check_update).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				checkUpdate();
			}
		});
		update_setting = view.findViewById(R.id.update_setting);
		// The update row is visible only when Config.HAVE_NEW_VERSION is set at the time the view
		// is created.
		update_setting.setVisibility(Config.HAVE_NEW_VERSION ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.umeng_feedback).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UMFeedbackService.setGoBackButtonVisible();
				UMFeedbackService.openUmengFeedbackSDK(mActivity);
			}
		});

		return view;
	}

	/**
	 * On confirm, it clears the image cache and every download record, then recomputes the size
	 * label the same way onCreateView does. When mActivity is null, the clearing is skipped but
	 * the dialog is still dismissed.
	 */
	private void clearCachedData() {
		final ConfirmDialog confirmDialog = ConfirmDialog.newInstance();
		confirmDialog.setTitle("清除所有缓存数据?");
		confirmDialog.setNegativeBtn(null, new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
		confirmDialog.setPositiveBtn("清除", new OnClickListener() {

			public void onClick(View v) {
				if (mActivity != null) {
					ImageLoader.cleanImageCache(mActivity);
					DownloadDBHelper.getInstance().deleteAll();
					DecimalFormat df2 = new DecimalFormat("0.00");
					String cachesize = df2.format(DownloadDBHelper.getInstance().getTotalSize() / 1024.0 / 1024.0);
					mCacheSize.setText(cachesize + "MB");
					CustomToast.getInstance(mActivity).showToast("清除缓存成功!");
				}
				confirmDialog.dismiss();
			}
		});
		confirmDialog.show(mActivity.getSupportFragmentManager(), "confirm_dialog");
	}

	/**
	 * Contacts the server only when Config.HAVE_NEW_VERSION is already set. Otherwise it reports
	 * that the app is up to date at once, without making a request.
	 */
	private void checkUpdate() {
		if (!Config.HAVE_NEW_VERSION) {
			CustomToast.getInstance(mActivity).showToast("当前已是最新版本");
		} else {
			// LoadingDialog
			mLoadingDialog = new LoadingDialog();
			mLoadingDialog.setLoadingMsg("正在检查更新...");
			mLoadingDialog.show(getChildFragmentManager(), "");
			mUpdateTask.execute();
		}
	}

	/**
	 * Left empty, since this screen reads its data in onCreateView.
	 */
	@Override
	protected void onLoadData() {

	}

	@Override
	protected void onLoadCancelled() {

	}

}
