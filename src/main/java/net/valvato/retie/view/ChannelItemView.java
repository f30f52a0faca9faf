/*
 * A channel row with two binding modes. setChannelItem is for plain navigation. setEditItem is for
 * editing: public channels are shown in locked colors with no delete icon, and other channels get
 * a delete icon whose click reports the row position to OnItemEditClickListener. Each mode sets
 * the name color, the left marker and the arrow image according to selection. dispatchSetPressed
 * is emptied so that pressing the row does not put its children into the pressed state.
 */
package net.valvato.retie.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.valvato.retie.R;
import net.valvato.retie.listener.OnItemEditClickListener;
import net.valvato.retie.model.submodel.ChannelItem;

public class ChannelItemView extends FrameLayout {

    protected Context mContext;
    private ChannelItem mChannelItem;

    private TextView mChannelName;
    private ImageView mLeftLine;
    private ImageView mDeleteIcon;
    private ImageView mArrow;
    private OnItemEditClickListener mOnItemEditClickListener;

    private Drawable drawableLeft;

    public ChannelItemView(Context context) {
        this(context, null);
    }

    public ChannelItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // Every constructor funnels here, so the layout and its child views exist right after
        // construction.
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        // The row's own selector background gives the press feedback, since children never receive
        // the pressed state.
        setBackgroundDrawable(getResources().getDrawable(R.drawable.left_listitem_back_selector));
        addView(LayoutInflater.from(mContext).inflate(R.layout.channel_item_view, null));

        mChannelName = (TextView) findViewById(R.id.channelname);
        mLeftLine = (ImageView) findViewById(R.id.item_selected_icon);
        mDeleteIcon = (ImageView) findViewById(R.id.item_left_img);
        mArrow = (ImageView) findViewById(R.id.item_right_img);
        drawableLeft = getResources().getDrawable(R.drawable.listitem_delete_icon_selector);
    }

    public ChannelItem getChannelItem() {
        return mChannelItem;
    }

    public void setChannelItem(ChannelItem channelItem, boolean isSelected) {
        mChannelItem = channelItem;
        mChannelName.setText(mChannelItem.getName());
        mChannelName.setTextColor(mContext.getResources().getColor(
                isSelected ? R.color.left_text_selected_color : R.color.left_text_color));
        // A color resource fills the left marker when the row is selected; otherwise the marker is
        // transparent.
        mLeftLine.setImageResource(isSelected ? R.color.left_text_selected_color : R.color.transparent);
        mDeleteIcon.setVisibility(View.GONE);
        mArrow.setImageResource(isSelected ? R.drawable.arrow_click : R.drawable.arrow_unclick);
    }

    public void setEditItem(ChannelItem channelItem, boolean isSelected, boolean isPublic, final int position) {
        mChannelItem = channelItem;
        mChannelName.setText(mChannelItem.getName());
        if (isPublic) {
            mChannelName.setTextColor(mContext.getResources().getColor(
                    isSelected ? R.color.left_text_selected_locked_color : R.color.left_text_locked_color));
            mLeftLine.setImageResource(isSelected ? R.color.left_text_selected_locked_color : R.color.transparent);
            mDeleteIcon.setVisibility(View.GONE);
            // A public row drops any click listener set when the view was bound to a deletable
            // channel.
            mDeleteIcon.setOnClickListener(null);
            mArrow.setImageResource(isSelected ? R.drawable.arrow_click_locked : R.drawable.arrow_unclick_locked);
        } else {
            mChannelName.setTextColor(mContext.getResources().getColor(
                    isSelected ? R.color.left_text_selected_color : R.color.left_text_color));
            mLeftLine.setImageResource(isSelected ? R.color.left_text_selected_color : R.color.transparent);
            mDeleteIcon.setVisibility(View.VISIBLE);
            mDeleteIcon.setOnClickListener(new OnClickListener() {
                // Captures this row's position at bind time; rebinding the view installs a new
                // listener with the new position.
                int itemPosition = position;

                @Override
                public void onClick(View v) {
                    if (mOnItemEditClickListener != null) {
                        mOnItemEditClickListener.onItemEditClick(itemPosition);
                    }
                }
            });
            mArrow.setImageResource(R.drawable.listitem_edit_icon_selector);
        }
    }

    /**
     * Left empty so setPressed does not pass the pressed state on to the child views.
     */
    @Override
    protected void dispatchSetPressed(boolean pressed) {
    }

    public void setOnItemEditClickListener(OnItemEditClickListener l) {
        mOnItemEditClickListener = l;
    }
}
