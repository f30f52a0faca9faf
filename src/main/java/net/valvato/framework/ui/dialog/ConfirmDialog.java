/*
 * Confirmation dialog fragment that is set up through its setters before it is shown. onCreateView
 * copies the stored title, message and button settings into the confirm_dialog layout. A button
 * becomes visible only when its listener was set. Its label is replaced only when text was given;
 * otherwise the layout's own label stays. Dismissing clears every stored setting, so a reused
 * instance must be set up again.
 */
package net.valvato.framework.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.valvato.retie.R;

public class ConfirmDialog extends DialogFragment{
	
	private String  					mMessage;
	private String  					mPositiveBtnTxt;
	private String  					mNegativeBtnTxt;
	private View.OnClickListener  			mOnPositiveBtnClick;
	private View.OnClickListener  			mOnNegativeBtnClick;
	private String						mTitle;
	
	/**
	 * Returns a bare instance with no arguments; all content comes from the setters.
	 */
	public static   ConfirmDialog  newInstance(){
		return new ConfirmDialog();
	}
	

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, 0);
        // The listeners cannot be saved in a Bundle, so the instance itself outlives a rotation.
        setRetainInstance(true);
    }

	@Override
	public void onDestroyView() {
		// On a rotation the dialog is only hidden; its dismiss message would clear the fields and
		// remove the retained fragment.
		if (getDialog() != null) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
    	View view = inflater.inflate(R.layout.confirm_dialog, container);
    	// The title and message are made visible only when set; otherwise their layout visibility
    	// stays as it is.
    	if(mMessage != null){
    		TextView message = (TextView)view.findViewById(R.id.message);
    		message.setText(mMessage);
    		message.setVisibility(View.VISIBLE);
    	}
    	if(mTitle != null){
    		TextView title = (TextView)view.findViewById(R.id.title);
    		title.setText(mTitle);
    		title.setVisibility(View.VISIBLE);
    	}
    	Button positiveBtn = (Button)view.findViewById(R.id.positive_btn);
    	if(mOnPositiveBtnClick != null){
    		positiveBtn.setVisibility(View.VISIBLE);
			if(mPositiveBtnTxt != null)
				positiveBtn.setText(mPositiveBtnTxt);
    		positiveBtn.setOnClickListener(mOnPositiveBtnClick);
    	}
    	Button negativeBtn = (Button)view.findViewById(R.id.negative_btn);
    	if(mOnNegativeBtnClick != null){
    		negativeBtn.setVisibility(View.VISIBLE);
			if(mNegativeBtnTxt != null)
				negativeBtn.setText(mNegativeBtnTxt);
    		negativeBtn.setOnClickListener(mOnNegativeBtnClick);
    	}
		// A transparent window background leaves only the layout's own drawing visible.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return view;
    }
 

	
	/**
	 * The resource-id setters call getString, so they need the fragment to be attached to an
	 * activity.
	 */
	public void setMessage(int msgid){
		mMessage = getString(msgid);
	}
	
	public void  setMessage(String message){
		mMessage = message;
	}
	
	public void  setTitle(String title){
		mTitle = title;
	}
	
	
	/**
	 * Passing a null listener leaves the button hidden even when text is given.
	 */
	public void  setPositiveBtn(int textId, View.OnClickListener listener){
		mPositiveBtnTxt = getString(textId);
		mOnPositiveBtnClick = listener;
	}
	
	public void  setPositiveBtn(String text, View.OnClickListener listener){
		mPositiveBtnTxt = text;
		mOnPositiveBtnClick = listener;
	}
	
	public void  setNegativeBtn(int textId, View.OnClickListener listener){
		mNegativeBtnTxt = getString(textId);
		mOnNegativeBtnClick = listener;
	}
	
	public void  setNegativeBtn(String text, View.OnClickListener listener){
		mNegativeBtnTxt = text;
		mOnNegativeBtnClick = listener;
	}
	
	@Override
    public void onDismiss(DialogInterface dialog) {
		// Resets every setting so that a later show of the same instance starts empty.
		mMessage = null;
		mPositiveBtnTxt = null;
		mNegativeBtnTxt = null;
		mOnPositiveBtnClick = null;
		mOnNegativeBtnClick = null;
		mTitle = null;
        super.onDismiss(dialog);
    }

}
