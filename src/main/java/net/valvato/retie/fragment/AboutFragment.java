/*
 * Shows a full-screen about dialog with the app name and a version line built from
 * Config.VERSION_Name, under a title bar whose left button dismisses it. Nothing is loaded, so
 * both load hooks are empty.
 */
package net.valvato.retie.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import net.valvato.framework.ui.fragment.BaseFullScreenDialogFragment;
import net.valvato.framework.ui.widget.TitleBar;
import net.valvato.retie.Config;
import net.valvato.retie.R;

/**
 * About page: the app's name and version, with a back button that closes it.
 */
public class AboutFragment extends BaseFullScreenDialogFragment {

	public static AboutFragment newInstance() {
		AboutFragment fragment = new AboutFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout params on the layout's root are not applied
		// to any container.
		View view = inflater.inflate(R.layout.about_fragment, null);
		TitleBar titleBar = (TitleBar) view.findViewById(R.id.left_side_title_bar);
		titleBar.setTitle("关于");
		titleBar.setLeftBtn(R.drawable.back_btn_unselect, new OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Only the title and back button stay visible; the right button and the tips area are
		// hidden.
		titleBar.setRightBtnVisibility(false);
		titleBar.setTipsVisibility(false);

		TextView version = (TextView) view.findViewById(R.id.about_version);
		// The version name follows a fixed label and a space.
		version.setText("版本 " + Config.VERSION_Name);
		return view;
	}

	@Override
	protected void onLoadData() {

	}

	@Override
	protected void onLoadCancelled() {

	}

}
