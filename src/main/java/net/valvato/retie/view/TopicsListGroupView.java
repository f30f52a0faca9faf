/*
 * A group header in a topic list that inflates one layout and shows a single title set through
 * setTopicTitle.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.valvato.retie.R;

public class TopicsListGroupView extends RelativeLayout {
	private Context mContext;
	private TextView mTopicTitleTextView;
	/**
	 * Calls onFinishInflate itself, since the framework does so only after XML inflation; without
	 * it setTopicTitle would hit a null field.
	 */
	public TopicsListGroupView(Context context) {
		super(context);
		this.mContext = context;
		onFinishInflate();
	}
	
	public TopicsListGroupView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TopicsListGroupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}

	@Override
	protected void onFinishInflate() {
		addView(LayoutInflater.from(mContext).inflate(R.layout.topic_list_group_view, null));
		this.mTopicTitleTextView = (TextView)findViewById(R.id.topic_title);
	}
	
	public void setTopicTitle(String title){
		this.mTopicTitleTextView.setText(title);
	}
}
