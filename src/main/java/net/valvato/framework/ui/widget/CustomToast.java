/*
 * Shows centered toasts built from an inflated custom layout with a message and an optional icon.
 * getInstance caches one toast per activity, each public showToast overload funnels into the
 * private show, and show sets the icon, text, gravity and duration before displaying the toast.
 */
package net.valvato.framework.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.valvato.retie.R;

public class CustomToast extends Toast{
	private static CustomToast mInstance;
	public static int TOAST_ICON_NONE = 0;
	public static int TOAST_ICON_SUCCESS = 1;
	public static int TOAST_ICON_INFO = 2;
	public static int TOAST_ICON_ERROR = 3;
	
	private Activity mActivity;

	private TextView toast_text;
	private ImageView toast_icon;
	/**
	 * Inflates the toast layout without a parent and keeps its text and icon views so each show
	 * only rebinds them rather than inflating again.
	 */
	private CustomToast(Context context){
		super(context);
		View toastView = LayoutInflater.from(context).inflate(R.layout.toast, null);
		toast_text = (TextView) toastView.findViewById(R.id.toast_text);
		toast_icon = (ImageView) toastView.findViewById(R.id.toast_icon);
		setView(toastView);
		
	}
	
	
	/**
	 * Returns the cached toast while the same activity is passed, and replaces it with a new toast
	 * when a different activity arrives, so string lookups and the view belong to the latest
	 * caller.
	 */
	public static CustomToast getInstance(Activity activity){
		if(mInstance == null){
			mInstance = new CustomToast(activity);
			mInstance.mActivity = activity;
		}else if(activity != mInstance.mActivity){
			mInstance = new CustomToast(activity);
			mInstance.mActivity = activity;
		}
		return mInstance;
	}
	
	/**
	 * The resource id is resolved through the activity stored by getInstance.
	 */
	public void showToast(int resid) {
		show(mActivity.getString(resid), TOAST_ICON_NONE, Toast.LENGTH_SHORT);
	}
	public void showToast(String toast) {
		show(toast, TOAST_ICON_NONE, Toast.LENGTH_SHORT);
	}
	public void showToast(String toast,int duration) {
		show(toast, TOAST_ICON_NONE, duration);
	}
	
	/**
	 * Codes 0, 2 and 3 select none, info and error; any other value, such as 1 or 7, falls to the
	 * success icon.
	 */
	private void show(CharSequence msg, int icon, int duration) {
		if(icon == TOAST_ICON_NONE){
			toast_icon.setVisibility(View.GONE);
		}else if(icon == TOAST_ICON_ERROR){
			toast_icon.setVisibility(View.VISIBLE);
			toast_icon.setImageResource(R.drawable.icon_toast_error);
		}else if(icon == TOAST_ICON_INFO){
			toast_icon.setVisibility(View.VISIBLE);
			toast_icon.setImageResource(R.drawable.icon_toast_info);
		}else{
			toast_icon.setVisibility(View.VISIBLE);
			toast_icon.setImageResource(R.drawable.icon_toast_success);
		}
		toast_text.setText(msg);
		// Gravity is reset on every call, so the toast is always centered with zero offsets.
		setGravity(Gravity.CENTER, 0, 0);
		setDuration(duration);
		show();
	}
}
