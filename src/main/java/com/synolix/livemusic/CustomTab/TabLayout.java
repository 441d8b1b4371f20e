package com.synolix.livemusic.CustomTab;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The main screen's tab strip; it keeps the design library's tabs, listeners and ViewPager set-up.
 */
public class TabLayout extends android.support.design.widget.TabLayout {

    public TabLayout(Context context) {
        super(context);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
