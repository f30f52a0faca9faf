package net.valvato.retie.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import net.valvato.framework.tools.Tools;
import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.R;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginListener;

/**
 * Picture-code step of the QQ sign-in. QQLogin starts it for request 2 with the picture under
 * "CODE" and the account under "ACCOUNT"; the code goes to the sign-in through
 * QQLogin.mLoginHelper. It finishes with the sign-in's return code as result and an intent
 * carrying "ACCOUNT". A cancel finishes with no intent, because QQLogin reads result 0 (the
 * cancel code) as a success whenever an intent comes back.
 */
public class QQVCode extends BaseActivity {

	private String mAccount;
	private ImageView mCodeImage;
	private EditText mCodeInput;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qq_vcode);

		TitleBar titleBar = (TitleBar) findViewById(R.id.left_side_title_bar);
		titleBar.setTitle("输入验证码");
		titleBar.setLeftBtn(R.drawable.back_btn_selector, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackKeyEvent();
			}
		});

		Bundle bundle = getIntent().getExtras();
		mAccount = bundle.getString("ACCOUNT");
		mCodeImage = (ImageView) findViewById(R.id.qq_vcode_image);
		mCodeInput = (EditText) findViewById(R.id.qq_vcode_input);
		showPicture(bundle.getByteArray("CODE"));

		View.OnClickListener onRefreshClick = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPicture(QQLogin.mLoginHelper.GetPictureData(mAccount));
				mCodeInput.getText().clear();
			}
		};
		mCodeImage.setOnClickListener(onRefreshClick);
		findViewById(R.id.qq_vcode_refresh).setOnClickListener(onRefreshClick);
		findViewById(R.id.qq_vcode_submit).setOnClickListener(onSubmitClick);
	}

	/**
	 * A null picture keeps the one shown.
	 */
	private void showPicture(byte[] data) {
		if (data != null) {
			mCodeImage.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
		}
	}

	private View.OnClickListener onSubmitClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String code = mCodeInput.getText().toString().trim();
			if (code.length() == 0) {
				CustomToast.getInstance(QQVCode.this).showToast("请输入验证码!");
			} else {
				// The listener dismisses this loading view first.
				showLoading("正在验证");
				QQLogin.mLoginHelper.CheckPictureAndGetSt(mAccount, code.getBytes(), new WUserSigInfo());
				Tools.hideSoftInput(QQVCode.this, mCodeInput);
			}
		}
	};

	WtloginListener mListener = new WtloginListener() {
		public void OnCheckPictureAndGetSt(String userAccount, byte[] userInput,
				WUserSigInfo userSigInfo, int ret) {
			dismissLoading();
			// 2: the code was wrong, the helper holds a new picture
			if (ret == 2) {
				showPicture(QQLogin.mLoginHelper.GetPictureData(mAccount));
				mCodeInput.getText().clear();
				CustomToast.getInstance(QQVCode.this).showToast(
						QQLogin.mLoginHelper.GetLastErrMsg().getMessage());
			} else {
				Intent data = new Intent();
				data.putExtra("ACCOUNT", userAccount);
				setResult(ret, data);
				finish();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// QQLogin sets its own listener again in its onResume, once this screen is closed.
		QQLogin.mLoginHelper.SetListener(mListener);
	}

	/**
	 * Closes with no result intent, which QQLogin reads as a cancel.
	 */
	@Override
	protected boolean onBackKeyEvent() {
		Tools.hideSoftInput(this, mCodeInput);
		finish();
		return true;
	}

	@Override
	protected void onLoadData() {

	}

	@Override
	protected void onLoadCancelled() {

	}
}
