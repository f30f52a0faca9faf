/*
 * Signs a user in with a QQ number and password through the wtlogin SDK and stores the resulting
 * account record. onCreate builds the shared static LoginHelper and binds mListener to it. The
 * submit handler starts a password login whose answer arrives in mListener. That answer either
 * finishes through loginSuccess, opens QQVCode for a picture code and continues in
 * onActivityResult, or reports the error. loginSuccess reads the user's info and local signature
 * from the helper, saves a QQAccountModel through GlobalDBHelper, updates Config and closes the
 * screen. The static loginCallBack, when set, gets onSuccess after a login or onFailure when the
 * user backs out, both with a null argument.
 */
package net.valvato.retie.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.mobclick.android.MobclickAgent;
import com.tencent.stat.StatService;

import net.valvato.framework.tools.DEBUG;
import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.dialog.ConfirmDialog;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.model.QQAccountModel;
import net.valvato.retie.storage.GlobalDBHelper;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginHelper;
import oicq.wlogin_sdk.request.WtloginListener;
import oicq.wlogin_sdk.sharemem.WloginSimpleInfo;
import oicq.wlogin_sdk.tools.LogCallBack;
import oicq.wlogin_sdk.tools.util;

import org.json.JSONObject;

public class QQLogin extends BaseActivity  {
	/**
	 * Static so the listener and onActivityResult reach the same helper; onDestroy sets it to
	 * null, and both listener methods treat null as "screen gone" and do nothing.
	 */
	public static LoginHelper mLoginHelper = null;

	public static final long mAppid = 675032901;
	/**
	 * One-shot prefill: onResume copies gAccount and gPasswd into the form only while gLoginNow is
	 * true, then clears the flag so later resumes leave the fields alone.
	 */
	public static String gAccount = "";
	public static String gPasswd = "";
	public static boolean gLoginNow = false;
	
	public EditText qq_login_name;
	public EditText qq_login_pws;
	
	/**
	 * Static and never reset in this class, so a hook set once outlives this screen; every call
	 * made here passes null as the argument.
	 */
	public static ILoginCallback<Object> loginCallBack;
	
	public interface ILoginCallback<T>{
		public void onSuccess(T obj);
		public void onFailure(T obj);
	}

	public static long getAppid() {return mAppid;}

	/**
	 * Adds no behaviour to WtloginHelper beyond the Context constructor.
	 */
	public static class LoginHelper extends WtloginHelper
	{
		public LoginHelper(Context context) {
			super(context);
		}
	}

	/**
	 * Passes each SDK log record to DEBUG as its JSON text.
	 */
	public class CALL_BACK extends LogCallBack
	{
		@Override
		public void OnLog(JSONObject obj) {
			DEBUG.i(obj.toString());
		}
	}

	@Override
	protected boolean onBackKeyEvent() {
		finish();
		Tools.hideSoftInput(this, qq_login_name);
		if(loginCallBack!=null) loginCallBack.onFailure(null);
		return true;
	}
	
	
	/**
	 * The marker "(WTLogin TEST)" is removed from the message, and a non-empty url is appended
	 * after a label; for example, message "m" with url "u" becomes "m", then the label, then "u".
	 * context must really be a FragmentActivity, or the cast on show throws ClassCastException.
	 */
	public static void showDialog(final Activity context,String strMsg,final String url){
		final ConfirmDialog confirmDialog = ConfirmDialog.newInstance();
		confirmDialog.setTitle("QQ\u901a\u884c\u8bc1");
		if(!Tools.stringIsNullOrEmpty(url)){
			strMsg=strMsg+" \u5730\u5740: "+url;
		}
		confirmDialog.setMessage(strMsg.replace("(WTLogin TEST)", ""));
		confirmDialog.setPositiveBtn(null,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});
		confirmDialog.show(((FragmentActivity) context).getSupportFragmentManager(), "confirm_dialog");
	};
	
	@Override
	protected void onDestroy() {
		// Clearing the static helper is what the pending SDK callbacks check, so a late answer
		// does not touch this destroyed screen.
		mLoginHelper = null;
		qq_login_name = null;
		qq_login_pws = null;
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qq_login);
		
	    TitleBar titleBar=(TitleBar)findViewById(R.id.left_side_title_bar);
	    titleBar.setTitle("QQ\u767b\u5f55");
		titleBar.setLeftBtn(R.drawable.back_btn_selector, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				Tools.hideSoftInput(QQLogin.this, qq_login_name);
				if(loginCallBack!=null) loginCallBack.onFailure(null);
			}
		});
        
		// The application context keeps the static helper from holding a reference to this
		// activity.
		mLoginHelper = new LoginHelper(getApplicationContext());
		mLoginHelper.SetListener(mListener);
		// The submit handler sets the same timeout again before each login.
		mLoginHelper.SetTkTimeOut(0);
		util.LOG_LEVEL = 1;
		mLoginHelper.InitShareService();
		
		
		
		qq_login_name=(EditText)findViewById(R.id.qq_login_name);
		qq_login_pws=(EditText)findViewById(R.id.qq_login_pws);
		findViewById(R.id.qq_login_submit).setOnClickListener(onLoginClick);
		
		// A saved QQ account locks the form to the current account
		QQAccountModel qqAccountModel = GlobalDBHelper.getInstance().getQQAccount(); 
		DEBUG.i("======UIN======="+gAccount);
		// With a saved Uin the form becomes read-only and submit is hidden, showing the saved Uin.
		if(qqAccountModel!=null && !Tools.stringIsNullOrEmpty(qqAccountModel.Uin)){
			qq_login_name.setEnabled(false);
			qq_login_name.setFocusable(false);
			qq_login_pws.setEnabled(false);
			qq_login_pws.setFocusable(false);
			findViewById(R.id.qq_login_submit).setVisibility(View.GONE);
			
			qq_login_name.setText(qqAccountModel.Uin);
			if ( qqAccountModel.Uin.length() > 0 )
			{
				// The password box gets fixed text only when the helper already holds an A1 for
				// this Uin under mAppid; without one it is left empty.
				if ( null != mLoginHelper.GetA1ByAccount(qqAccountModel.Uin, mAppid) )
				{
					qq_login_pws.setText("123456");
				}
				else
				{
					qq_login_pws.setText("");
				}
			}
		}

		// Requests the keyboard on the account field after 500 ms, even when the form was locked
		// above.
		qq_login_name.postDelayed(new Runnable() {
			public void run() {
				Tools.showSoftInput(QQLogin.this, qq_login_name);
			}
		}, 500);
		
		// The clear button is visible only while the password box has text: the watcher below
		// toggles it on every edit, and a click empties the box and hides the button.
		final View clear_pws = findViewById(R.id.clear_pws);
		clear_pws.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				qq_login_pws.getText().clear();
				clear_pws.setVisibility(View.GONE);
			}
		});
		qq_login_pws.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (qq_login_pws.getText().toString().length() == 0) {
					clear_pws.setVisibility(View.GONE);
				} else {
					clear_pws.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Same pairing of clear button and watcher as for the password, applied to the account
		// field.
		final View clear_username = findViewById(R.id.clear_username);
		clear_username.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				qq_login_name.getText().clear();
				clear_username.setVisibility(View.GONE);
			}
		});
		qq_login_name.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (qq_login_name.getText().toString().length() == 0) {
					clear_username.setVisibility(View.GONE);
				} else {
					clear_username.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Both fields must be non-empty after trimming, yet the login is sent the untrimmed text. The
	 * loading overlay stays up until mListener or onActivityResult dismisses it.
	 */
	private View.OnClickListener onLoginClick = new View.OnClickListener() {
		public void onClick(View v) {
			
			if("".equals(qq_login_name.getText().toString().trim())){
				 CustomToast.getInstance(QQLogin.this).showToast("\u8bf7\u8f93\u5165\u5e10\u53f7!");				
			}else if("".equals(qq_login_pws.getText().toString().trim())){
				CustomToast.getInstance(QQLogin.this).showToast("\u8bf7\u8f93\u5165\u5bc6\u7801!");
			}else{
				showLoading("\u6b63\u5728\u767b\u5f55");

				// A fresh, empty holder for the SDK; loginSuccess later reads the signature
				// through GetLocalSig rather than from this object.
				WUserSigInfo sigInfo = new WUserSigInfo();
				mLoginHelper.SetTkTimeOut(0);
				mLoginHelper.GetStWithPasswd(qq_login_name.getText().toString(), 
						mAppid, qq_login_pws.getText().toString(), sigInfo, 0);
				Tools.hideSoftInput(QQLogin.this, qq_login_name);
			}
		}
	};

	/**
	 * Login results from the SDK. ret 0 means success, 2 means a picture code is needed, -1000
	 * shows a load-failure toast, and any other value shows the SDK's last error message and extra
	 * info in a dialog.
	 */
	WtloginListener mListener = new WtloginListener() {
		public void OnGetStWithPasswd(String userAccount, long dwSrcAppid,
				int dwMainSigMap, long dwSubDstAppid, String userPasswd,
				WUserSigInfo userSigInfo, int ret) {	
			// The screen may be left, and the helper dropped, before the answer comes.
			if (mLoginHelper == null) {
				return;
			}
			dismissLoading();
			// 2: a verification code must be entered
			if ( ret == 2 ) {
				// With no picture data nothing further happens and the overlay is already gone,
				// leaving the user on the form. Request code 2 routes QQVCode's answer to
				// onActivityResult.
				byte[] image_buf = mLoginHelper.GetPictureData(userAccount);
	        		if(image_buf != null){
	        			Intent intent = new Intent();      
	        			intent.setClass(QQLogin.this, QQVCode.class);  
	        			
	        			Bundle bundle = new Bundle();
	        			bundle.putByteArray("CODE", image_buf);
	        			bundle.putString("ACCOUNT", userAccount);
	        			intent.putExtras(bundle); 
	        			startActivityForResult(intent, 2);
	        		}
			}
			else if (ret == 0) {
				loginSuccess(userAccount);
			}else if (ret == -1000){
				CustomToast.getInstance(QQLogin.this).showToast(getString(R.string.load_failed_toast_text));
			} else {
				showDialog(QQLogin.this, mLoginHelper.GetLastErrMsg().getMessage(),
			    		mLoginHelper.GetLastErrMsg().getOtherinfo());
			}
		}
		
		// Same handling as the password path, without the picture-code case.
		public void OnGetStWithoutPasswd(String userAccount, long dwSrcAppid,
				long dwDstAppid, int dwMainSigMap, long dwSubDstAppid,
				WUserSigInfo userSigInfo, int ret) {
			
			// The screen may be left, and the helper dropped, before the answer comes.
			if (mLoginHelper == null) {
				return;
			}
			dismissLoading();
			
			if (ret == 0) {
				loginSuccess(userAccount);
			}else if (ret == -1000){
				CustomToast.getInstance(QQLogin.this).showToast(getString(R.string.load_failed_toast_text));
			} else {
				showDialog(QQLogin.this, mLoginHelper.GetLastErrMsg().getMessage(),
			    		mLoginHelper.GetLastErrMsg().getOtherinfo());
			}
			
		}
	};	
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Rebinds on every resume so the shared static helper reports to this screen's listener.
		mLoginHelper.SetListener(mListener);
		if(gLoginNow){
			gLoginNow = false;
			qq_login_name.setText(gAccount);
			qq_login_pws.setText(gPasswd);
		}
		MobclickAgent.onResume(this);
		StatService.onResume(this);
	}


	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 2 (QQVCode) is handled. resultCode follows the SDK's ret values: 0 success,
		// -1000 load failure, anything else shown as the last error. A null result Intent only
		// clears the overlay.
		switch (requestCode) { 
		case 2: 
		      dismissLoading();
		      if (data != null) {
		    	  Bundle bundle = data.getExtras();
		    	  String userAccount = bundle.getString("ACCOUNT");
		    	  if(resultCode == 0 ){
		    		  loginSuccess(userAccount);
		    	  }
		    	  else if (resultCode == -1000){
		    		  CustomToast.getInstance(QQLogin.this).showToast(getString(R.string.load_failed_toast_text));
		    	  }else{
		    		  showDialog(QQLogin.this, mLoginHelper.GetLastErrMsg().getMessage(),
		  			mLoginHelper.GetLastErrMsg().getOtherinfo());
		    	  }
	  				
		      }
		      break; 
		} 
	 } 

	/**
	 * Reads the account's basic info and its local signature for mAppid from the helper. It
	 * decodes the sKey, nick and image URL bytes as UTF-8 and saves them as a QQAccountModel.
	 */
	private void loginSuccess(String userAccount){
		WloginSimpleInfo _info = new WloginSimpleInfo();
		mLoginHelper.GetBasicUserInfo(userAccount, _info);
		
		DEBUG.i("===wtlogin==" + userAccount + "======" + _info._uin +  "======" + _info._nick + "======" + _info._gander[0]);
		WUserSigInfo sig = mLoginHelper.GetLocalSig(userAccount, mAppid);
			
		try {

			String skey = new String(sig._sKey, "UTF-8");
			String nick = new String(_info._nick,"UTF-8");
			String faceurl = new String(_info._img_url,"UTF-8");
			
			DEBUG.i("====openid===="+sig._openid);
			
			GlobalDBHelper.getInstance().saveQQAccount(new QQAccountModel(userAccount, nick, skey, faceurl));
			
		} catch (Exception e) {
		}
		
		// Config is fed the account read back from the database, not the new model; if an
		// exception skipped the save, it receives whatever account was stored before.
		Config.setQQLoginStatus(GlobalDBHelper.getInstance().getQQAccount());
		
		// finish comes before the callback, so the caller's onSuccess runs while this screen is
		// already finishing.
		finish();
		if(loginCallBack!=null) loginCallBack.onSuccess(null);
	}

	@Override
	protected void onLoadData() {
		
	}

	@Override
	protected void onLoadCancelled() {
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatService.onPause(this);
	}
}
