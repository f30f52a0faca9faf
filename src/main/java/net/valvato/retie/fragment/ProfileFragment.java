/*
 * Builds the profile screen: it shows the bound QQ account's nickname and round avatar, or a bind
 * button when no account is stored, plus entries that open MyTagFragment on a given tab and a
 * settings dialog. Login runs in the QQLogin activity and reports back through the static
 * QQLogin.loginCallBack, which this fragment sets before opening the login and clears on destroy.
 * A successful login rebinds the account view, raises the favorite and subscription change flags
 * and sends MyTagReceiver's broadcast. Click locks released after 1000 ms keep rapid taps from
 * opening the same dialog twice.
 */
package net.valvato.retie.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.valvato.framework.statusmonitor.StatusMonitor;
import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.fragment.BaseFragment;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.activity.QQLogin;
import net.valvato.retie.adapter.InterestAdapter;
import net.valvato.retie.model.QQAccountModel;
import net.valvato.retie.model.submodel.ChannelItem;
import net.valvato.retie.receiver.MyTagReceiver;
import net.valvato.retie.storage.GlobalDBHelper;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginListener;

public class ProfileFragment extends BaseFragment implements QQLogin.ILoginCallback<Object> {

	private Button bind_qq_tv;// 绑定QQ按钮
	public TextView bind_qq_info;// 已经绑定上的QQ昵称，否且显示绑定QQ按钮
	private ImageView qq_uin_icon;
	private InterestAdapter adapter;
	private ListView listview;

	private View setting;
	private View update_setting;

	@Override
	public void onDestroy() {
		// Drops the references to views, listeners and the adapter held by this fragment.
		bind_qq_info = null;
		bind_qq_tv = null;
		qq_uin_icon = null;

		imageLoaderListener = null;
		mListener = null;
		listview = null;
		adapter = null;
		setting = null;
		update_setting = null;
		// A login that finishes later must not report to this destroyed fragment.
		if (QQLogin.loginCallBack == this) {
			QQLogin.loginCallBack = null;
		}
		super.onDestroy();
	}

	public static ProfileFragment newInstance() {
		ProfileFragment fragment = new ProfileFragment();
		return fragment;
	}

	/**
	 * Lets a caller supply the activity used for views, dialogs and starting the login.
	 */
	public void setActivity(BaseActivity activity) {
		this.mActivity = activity;
	}

	/**
	 * 绑定QQ信息，如果未绑定则显示绑定，否则绑定上的QQ昵称信息
	 */
	private void bindQQInfo() {
		QQAccountModel account = GlobalDBHelper.getInstance().getQQAccount();
		// An account counts as bound only when it exists and has a non-empty Uin; otherwise the
		// bind button and the default avatar are shown, and tapping the avatar also starts the
		// login.
		if (account != null && !Tools.stringIsNullOrEmpty(account.Uin)) {
			bind_qq_info.setText(account.Nick);
			bind_qq_tv.setVisibility(View.GONE);
			bind_qq_info.setVisibility(View.VISIBLE);
			String imgUrl;
			DEBUG.i("http://qlogo1.store.qq.com/qzone/" + account.Uin + "/" + account.Uin + "/100");

			// The stored image URL is used when present; otherwise one is built from the Uin and a
			// number from Tools.getRandomInt(1, 4).
			if (Tools.stringIsNullOrEmpty(account.ImageUrl)) {
				imgUrl = String.format("http://qlogo%d.store.qq.com/qzone/%s/%s/100",
						Tools.getRandomInt(1, 4), account.Uin, account.Uin);

			} else {
				imgUrl = account.ImageUrl;
			}
			DEBUG.i("=====QQ ICON URL=========" + imgUrl);
			ImageLoader.loadImageForce(mActivity, imgUrl, qq_uin_icon, imageLoaderListener);
			// Once bound, the avatar no longer starts a login.
			qq_uin_icon.setOnClickListener(null);
		} else {
			bind_qq_tv.setVisibility(View.VISIBLE);
			bind_qq_info.setVisibility(View.GONE);
			qq_uin_icon.setImageResource(R.drawable.avatar_default);
			qq_uin_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(mActivity, QQLogin.class);
					mActivity.startActivity(intent);
					// Set after startActivity; QQLogin later calls onSuccess or onFailure through
					// this reference.
					QQLogin.loginCallBack = ProfileFragment.this;
				}
			});
		}
	}

	private ImageLoader.ImageLoaderListener imageLoaderListener = new ImageLoader.ImageLoaderListener() {
		@Override
		public void onLoadingComplete(String imageUri, View targetView, Bitmap loadedImage) {
			// A null bitmap leaves the current avatar in place; a loaded one is shown cut to a
			// circle by Tools.getCircleBitmap.
			if (loadedImage != null) {

				((ImageView) targetView).setImageBitmap(Tools.getCircleBitmap(loadedImage, 16));
			}
		}
	};

	WtloginListener mListener = new WtloginListener() {
		@Override
		public void OnGetStWithPasswd(String userAccount, long srcAppid, int mainSigMap, long subDstAppid,
				String userPasswd, WUserSigInfo userSigInfo, int ret) {
			QQAccountModel account = new QQAccountModel();
			GlobalDBHelper.getInstance().saveQQAccount(account);
		}

		@Override
		public void OnGetStWithoutPasswd(String userAccount, long srcAppid, long dstAppid, int mainSigMap,
				long subDstAppid, WUserSigInfo userSigInfo, int ret) {
			switch (ret) {
			case 15:
				QQAccountModel account = new QQAccountModel();
				GlobalDBHelper.getInstance().saveQQAccount(account);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 我的各项操作点击锁，用于防止连续点击项目
	 */
	boolean isMyFragmentClickLock = false;

	/**
	 * Opens MyTagFragment on tab index, where 0 is mentions, 1 is comments and 2 is favorites. The
	 * lock is released 1000 ms later through the setting view's message queue, so setting must
	 * already be bound by onCreateView. Example: two taps 300 ms apart open only one dialog.
	 */
	void loadMyAtFragment(int index) {
		if (!isMyFragmentClickLock) {
			isMyFragmentClickLock = true;
			MyTagFragment fragment = MyTagFragment.newInstance(index);
			fragment.show(mActivity.getSupportFragmentManager(), "");
			setting.postDelayed(new Runnable() {
				@Override
				public void run() {
					isMyFragmentClickLock = false;
				}
			}, 1000L);
		}
	}

	/**
	 * listview must already be bound by onCreateView; the adapter gets the given channels, and
	 * item clicks do nothing.
	 */
	public void initAdapter(ArrayList<ChannelItem> recommend) {
		adapter = new InterestAdapter(mActivity, null, false);
		adapter.setList(recommend, false);
		listview.setFadingEdgeLength(0);
		listview.setSelector(android.R.color.transparent);
		listview.setCacheColorHint(0);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile_fragment, null);
		((TitleBar) view.findViewById(R.id.left_side_title_bar)).setTitle("我的");
		bind_qq_tv = (Button) view.findViewById(R.id.bind_qq_tv);
		bind_qq_tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, QQLogin.class);
				mActivity.startActivity(intent);
				QQLogin.loginCallBack = ProfileFragment.this;
			}
		});
		bind_qq_info = (TextView) view.findViewById(R.id.bind_qq_info);
		qq_uin_icon = (ImageView) view.findViewById(R.id.qq_uin_icon);
		setting = view.findViewById(R.id.setting);
		setting.setOnClickListener(new View.OnClickListener() {
			// Each listener instance has its own lock, separate from isMyFragmentClickLock, so the
			// settings entry and the other entries debounce independently.
			boolean isSettingClickLock = false;
			@Override
			public void onClick(View v) {
				if (!isSettingClickLock) {
					isSettingClickLock = true;
					MoreTagFragment fragment = MoreTagFragment.newInstance();
					fragment.show(mActivity.getSupportFragmentManager(), "");
					// Lets MoreTagFragment report back to this fragment.
					MoreTagFragment.logOutCallBack = ProfileFragment.this;
					setting.postDelayed(new Runnable() {
						@Override
						public void run() {
							isSettingClickLock = false;
						}
					}, 1000L);
				}
			}
		});
		listview = (ListView) view.findViewById(R.id.listview);
		// Called only after bind_qq_tv, bind_qq_info and qq_uin_icon are all found, since
		// bindQQInfo touches all three.
		bindQQInfo();

		view.findViewById(R.id.my_msg_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatusMonitor.getInstance().dismissAlarm();// 将提醒置空.
				loadMyAtFragment(0);
			}
		});
		view.findViewById(R.id.my_comment_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMyAtFragment(1);
			}
		});
		view.findViewById(R.id.my_fav_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMyAtFragment(2);
			}
		});

		// Setting a null listener still makes the view clickable, so taps on this box are taken by
		// it and do nothing.
		view.findViewById(R.id.ValvatoActivityBox).setOnClickListener(null);
		update_setting = view.findViewById(R.id.update_setting);
		// The update marker follows Config.HAVE_NEW_VERSION when the view is built; onFailure
		// reapplies the same rule.
		update_setting.setVisibility(Config.HAVE_NEW_VERSION ? View.VISIBLE : View.GONE);
		return view;
	}

	@Override
	public void onSuccess(Object o) {
		// The account view is redrawn first; the flags and the broadcast then let other screens
		// reload their favorites and subscriptions for the new account.
		bindQQInfo();
		Config.FAVORITE_CHANGED = true;
		Config.SUBSCRIPTION_CHANGED = true;
		MyTagReceiver.sendBroadcast();
	}

	@Override
	public void onFailure(Object o) {
		// A failed login leaves the account view as it was and only refreshes the update marker.
		update_setting.setVisibility(Config.HAVE_NEW_VERSION ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onLoadData() {

	}

	@Override
	protected void onLoadCancelled() {

	}

}
