/*
 * Shows one comment title row. The row layout is inflated into this frame and its three text views
 * are bound in onFinishInflate. setCommentModel then fills them with the subject, the source name,
 * and a relative time that Tools.calculateLastTime builds from the posted value.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.valvato.framework.tools.Tools;
import net.valvato.retie.R;
import net.valvato.retie.model.CommentListModel;

public class MoreCommentTitleView  extends FrameLayout{

	private Context mContext;
	private TextView mTitleView;
	private TextView mFrom;
	private TextView mTime;
	
	public MoreCommentTitleView(Context context) {
		this(context,null);
		// Views built in code get no inflation callback, so onFinishInflate is called here by
		// hand; setCommentModel needs the text views it binds.
		onFinishInflate();
	}
	public MoreCommentTitleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MoreCommentTitleView(Context context, AttributeSet attrs, int defStyle) {		
		super(context, attrs, defStyle);
		mContext = context;
	}
	public void setCommentModel(CommentListModel commentsModel) {
		mTitleView.setText(commentsModel.getSubject());
		mFrom.setText(commentsModel.getSName());
		mTime.setText(Tools.calculateLastTime(commentsModel.getPosted()));

   }
	protected void onFinishInflate() {
		addView(LayoutInflater.from(mContext).inflate(R.layout.more_comment_title_view, null));
		mTitleView = (TextView) findViewById(R.id.article_title);
		mFrom = (TextView) findViewById(R.id.article_from);
		mTime = (TextView) findViewById(R.id.article_time);
		
	}
 
}
