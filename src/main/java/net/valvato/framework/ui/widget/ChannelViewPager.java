/*
 * Adds nothing to ViewPager: each constructor only passes its arguments to the matching ViewPager
 * constructor.
 */
package net.valvato.framework.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The channel pager of the hot tab.
 */
public class ChannelViewPager extends ViewPager {

    public ChannelViewPager(Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this constructor.
     */
    public ChannelViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
