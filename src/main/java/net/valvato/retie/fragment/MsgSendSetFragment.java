/*
 * Message notification settings, shown as a full-screen dialog from the main settings screen. Each
 * of its five switches writes its state through GlobalDBHelper and copies it into a matching
 * static Config flag. The main message switch also shows or hides three tip rows and starts or
 * stops the app's polling service. onCreateView sets every switch from its stored value, so the
 * screen opens matching what was saved.
 */
package net.valvato.retie.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import net.valvato.framework.ui.fragment.BaseFullScreenDialogFragment;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.app.ValvatoApp;
import net.valvato.retie.storage.GlobalDBHelper;
import net.valvato.retie.view.SwitchView;

public class MsgSendSetFragment extends BaseFullScreenDialogFragment {

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public static MsgSendSetFragment newInstance() {
		MsgSendSetFragment fragment = new MsgSendSetFragment();
		return fragment;
	}

	/**
	 * Shows the three tip rows when message push is on and hides them when it is off. It looks
	 * them up in the given root view on every call.
	 */
	private void switchMsgSend(View view, boolean checkState) {
		if(checkState){
			view.findViewById(R.id.msg_tip1).setVisibility(View.VISIBLE);
			view.findViewById(R.id.msg_tip2).setVisibility(View.VISIBLE);
			view.findViewById(R.id.msg_tip3).setVisibility(View.VISIBLE);
		}else{
			view.findViewById(R.id.msg_tip1).setVisibility(View.GONE);
			view.findViewById(R.id.msg_tip2).setVisibility(View.GONE);
			view.findViewById(R.id.msg_tip3).setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.msg_push_set, null);
		TitleBar titleBar = (TitleBar) view.findViewById(R.id.left_side_title_bar);
		titleBar.setTitle("消息推送");
		titleBar.setLeftBtn(R.drawable.back_btn_unselect, new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		titleBar.setRightBtnVisibility(false);
		titleBar.setTipsVisibility(false);
		
		// Runs before any listener is attached, so the tips match the stored state as the screen
		// opens.
		switchMsgSend(view, GlobalDBHelper.getInstance().getMessagePush());
		final SwitchView message_push = (SwitchView) view.findViewById(R.id.message_push);
		
		message_push.setOnChangedListener(new SwitchView.OnChangedListener() {
			
			@Override
			public void OnChanged(SwitchView wiperSwitch, boolean checkState) {
				// Saves the state, sets Config.IS_PUSHING_MESSAGE, then starts or stops polling
				// according to that flag. The general push switch on the main settings screen
				// toggles the same service, so turning either switch off stops it.
				message_push.setChecked(checkState);
				GlobalDBHelper.getInstance().saveMessagePush(checkState);
				switchMsgSend(view, checkState);
				Config.IS_PUSHING_MESSAGE = checkState;
				
				if (Config.IS_PUSHING_MESSAGE){
					ValvatoApp.getInstance().sendPollingService();
				}else{
					ValvatoApp.getInstance().stopPollingService();
				}
			}
		});
		// Here the listener is attached before the initial value is set, which is the reverse of
		// the general push switch.
		message_push.setChecked(GlobalDBHelper.getInstance().getMessagePush());
		
		final SwitchView message_reply_me = (SwitchView) view.findViewById(R.id.message_reply_me);
		
		message_reply_me.setOnChangedListener(new SwitchView.OnChangedListener() {
			
			@Override
			public void OnChanged(SwitchView wiperSwitch, boolean checkState) {
				// This switch and the three after it follow one pattern: store the boolean, then
				// copy it into a Config flag, with no service call.
				message_reply_me.setChecked(checkState);
				GlobalDBHelper.getInstance().saveMessageReplyMe(checkState);
				Config.IS_PUSHING_REPLY = checkState;
			}
		});
		message_reply_me.setChecked(GlobalDBHelper.getInstance().getMessageReplyMe());
		
		final SwitchView message_support_me = (SwitchView) view.findViewById(R.id.message_support_me);
		message_support_me.setOnChangedListener(new SwitchView.OnChangedListener() {
			
			@Override
			public void OnChanged(SwitchView wiperSwitch, boolean checkState) {
				message_support_me.setChecked(checkState);
				GlobalDBHelper.getInstance().saveMessageDigMe(checkState);
				Config.IS_PUSHING_DIG = checkState;
			}
		});
		message_support_me.setChecked(GlobalDBHelper.getInstance().getMessageDigMe());

		final SwitchView message_sound_top = (SwitchView) view.findViewById(R.id.message_sound_top);
		message_sound_top.setOnChangedListener(new SwitchView.OnChangedListener() {
			
			@Override
			public void OnChanged(SwitchView wiperSwitch, boolean checkState) {
				message_sound_top.setChecked(checkState);
				GlobalDBHelper.getInstance().saveSoundEnable(checkState);
				Config.IS_SOUND_ENABLE = checkState;
			}
		});
		message_sound_top.setChecked(GlobalDBHelper.getInstance().getSoundEnable());

		final SwitchView message_shock_top = (SwitchView) view.findViewById(R.id.message_shock_top);
		message_shock_top.setOnChangedListener(new SwitchView.OnChangedListener() {
			
			@Override
			public void OnChanged(SwitchView wiperSwitch, boolean checkState) {
				message_shock_top.setChecked(checkState);
				GlobalDBHelper.getInstance().saveVibrateEnable(checkState);
				Config.IS_VIBRATE_ENABLE = checkState;
			}
		});
		message_shock_top.setChecked(GlobalDBHelper.getInstance().getVibrateEnable());
		
		return view;
	}

	/**
	 * Left empty, since every value is read in onCreateView.
	 */
	@Override
	protected void onLoadData() {

	}

	@Override
	protected void onLoadCancelled() {

	}

}
