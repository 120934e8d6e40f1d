/*
 * A scrolling-view behavior that pads the bottom of the scrolling child by the distance the app
 * bar can still collapse. This keeps the end of the content reachable while the app bar is
 * expanded. The padding is re-evaluated every time the dependency changes, and a new layout is
 * requested only when the value differs.
 */
package com.cyrara.baseradio.utils;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Fixes overlapping bottom box in scrollable content
 */

public class FixScrollingFooterBehavior extends AppBarLayout.ScrollingViewBehavior {
    private AppBarLayout appBarLayout;

    public FixScrollingFooterBehavior() {
    }

    public FixScrollingFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {

        if (appBarLayout == null) {
            // The first dependency is cached and cast to AppBarLayout. The cast throws if the
            // first dependency is any other view.
            appBarLayout = (AppBarLayout) dependency;
        }

        boolean result = super.onDependentViewChanged(parent, child, dependency);
        // The app bar's top runs from 0 when expanded down to minus the scroll range when
        // collapsed. With a 200 px range, the padding therefore goes from 200 to 0.
        int suggestedBottomMargin = appBarLayout.getTotalScrollRange() + appBarLayout.getTop();
        boolean needsFix = suggestedBottomMargin != child.getPaddingBottom();

        if (needsFix) {
            child.setPadding(
                    child.getPaddingLeft(),
                    child.getPaddingTop(),
                    child.getPaddingRight(),
                    suggestedBottomMargin);

            child.requestLayout();
        }

        // Reports a change if either the superclass moved the child or the padding was updated.
        return needsFix || result;
    }
}
