/*
 * Overlays an info panel (text plus icon) on a parent view group, such as an empty or error state.
 * The panel is inflated once, hidden and attached in the constructor; showInfo and hideInfo post
 * their work to the main looper, so callers on any thread take effect later in posting order.
 * hideInfo detaches the panel and showInfo reattaches it when needed.
 */
package net.valvato.framework.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.valvato.framework.tools.DEBUG;
import net.valvato.retie.R;

public class InfoPage {

	private ViewGroup mParentView;
	private Handler mHandler;
	private Context mContext;
	
	/**
	 * A null parent leaves the panel uninflated, so the show and hide calls only log, and
	 * setOnClickListener has no view to act on.
	 */
	public InfoPage(Context context, ViewGroup parentView) {
		this.mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
		this.mParentView = parentView;
		init();
	}

	private View mInfoView;

	private TextView mInfoText;
	private ImageView mInfoIcon;
	private void init(){
		if(mParentView!=null){
			mInfoView = LayoutInflater.from(mContext).inflate(
					R.layout.info_page, null);
			mInfoText = (TextView)mInfoView.findViewById(R.id.info_text);
			mInfoIcon = (ImageView)mInfoView.findViewById(R.id.info_icon);
			mInfoView.setVisibility(View.GONE);
			// The layout params fill the parent, and the centering rules apply only when the
			// parent is a RelativeLayout.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			mInfoView.setLayoutParams(lp);
			mParentView.addView(mInfoView);
		}
	}
	public void setOnClickListener(View.OnClickListener listener){
		mInfoView.setOnClickListener(listener);
	}
	/**
	 * Both ids must be nonzero; otherwise nothing is shown and a usage message is logged.
	 */
	public void showInfo(final int infoTextId, final int infoIconId){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mInfoView!=null&&infoTextId!=0&&infoIconId!=0){
					// hideInfo detaches the view, so a later show attaches it again.
					if(mInfoView.getParent()==null){
						mParentView.addView(mInfoView);
					}
					mInfoText.setText(infoTextId);
					mInfoIcon.setImageResource(infoIconId);
					mInfoView.setVisibility(View.VISIBLE);
				}else{
					DEBUG.i("######showInfo用法不对######");
				}
				
			}
		});
	}
	/**
	 * Same as the id version, but the text must be non-null and is set directly instead of from a
	 * resource.
	 */
	public void showInfo(final String infoText, final int infoIconId){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mInfoView!=null&&infoText!=null&&infoIconId!=0){
					if(mInfoView.getParent()==null){
						mParentView.addView(mInfoView);
					}
					mInfoText.setText(infoText);
					mInfoIcon.setImageResource(infoIconId);
					mInfoView.setVisibility(View.VISIBLE);
				}else{
					DEBUG.i("######showInfo用法不对######");
				}
				
			}
		});
	}
	/**
	 * Setting GONE and then removing the view means a later showInfo must add the view again,
	 * which the parent check there handles.
	 */
	public void hideInfo(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if(mInfoView!=null){
					mInfoView.setVisibility(View.GONE);
					mParentView.removeView(mInfoView);
				}else{
					DEBUG.i("######hideError用法不对######");
				}
			}
		});
	}
	/**
	 * True only when the panel exists and View.isShown holds: it is visible and attached to a
	 * visible window hierarchy.
	 */
	public boolean isShown(){
		return mInfoView!=null && mInfoView.isShown();
	}
	public void destroy(){
		mInfoView=null;
		mInfoText=null;
		mHandler=null;
	}
}
