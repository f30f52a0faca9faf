/*
 * Full-screen translucent loading dialog fragment. It shows an optional message and keeps a flag
 * that callers read through isShown.
 */
package net.valvato.framework.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.valvato.retie.R;

public class LoadingDialog extends DialogFragment{

	private String  					mLoadingMsg;
	/**
	 * True from view creation until the next onPause; setShown lets callers override it.
	 */
	private boolean	isShown =  false;
	
	public static   LoadingDialog  newInstance(){
		return new LoadingDialog();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    	// The view is inflated without a parent, so the layout root's layout parameters are not
    	// applied.
    	View view = inflater.inflate(R.layout.loading, null);
    	TextView  loadingText = (TextView)view.findViewById(R.id.loading_text);
    	// A null message keeps the layout's default loading text.
    	if(mLoadingMsg != null){
    		loadingText.setText(mLoadingMsg);
    	}
    	isShown = true;
        return view;
    }
   
	@Override
	public void onPause() {
		isShown = false;
		super.onPause();
	}
	
	/**
	 * Call this after the fragment is attached, since getString needs its activity. The message is
	 * read when the view is created and cleared on dismiss.
	 */
	public void setLoadingMsg(int msgid){
		mLoadingMsg = getString(msgid);
	}
	
	public void setLoadingMsg(String msg){
		mLoadingMsg = msg;
	}
	@Override
    public void onDismiss(DialogInterface dialog) {
		mLoadingMsg = null;
        super.onDismiss(dialog);
    }
	
	public boolean isShown() {
		return isShown;
	}

	public void setShown(boolean isShown) {
		this.isShown = isShown;
	}
	
}
