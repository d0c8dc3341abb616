/*
 * A ListView that, when its height spec is not EXACTLY, sets its height to the sum of its rows'
 * measured heights plus dividers. It measures at most 99 rows and caps the result at the AT_MOST
 * limit. For EXACTLY specs it keeps the normal measured height.
 */
package com.zennolor.MobileSoftphoneV3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MeasuredListView extends ListView {
    /**
     * Rows past index 98 are never measured, so the height covers at most 99 rows.
     */
    private static final int MAX_SIZE = 99;

    public MeasuredListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int mode = View.MeasureSpec.getMode(heightMeasureSpec);
        int size = View.MeasureSpec.getSize(heightMeasureSpec);
        int h;

        if (mode != MeasureSpec.EXACTLY) {
            h = 0;
            ListAdapter adapter = getAdapter();
            // With no adapter or an empty one, the height stays 0.
            if ((null == adapter) || adapter.isEmpty()) {
            } else {
                int cnt;
                for (cnt = 0; (cnt < adapter.getCount()) && (cnt < MAX_SIZE); cnt++) {
                    // Each row is built fresh with no recycled view and given wrap-content params
                    // before it is measured.
                    View view = adapter.getView(cnt, null, this);
                    if ((view instanceof ViewGroup)) {
                        view.setLayoutParams(new AbsListView.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        ));
                    }
                    view.measure(widthMeasureSpec, heightMeasureSpec);
                    h += view.getMeasuredHeight();
                }
                // One divider is added between each two measured rows. For example, 3 rows of
                // 48px with 1px dividers give 146.
                h += (cnt - 1) * getDividerHeight();
            }
            // UNSPECIFIED keeps the full sum; AT_MOST clamps it, so 500 rows' worth with a 400px
            // limit becomes 400.
            if ((mode == MeasureSpec.AT_MOST) && (h > size)) {
                h = size;
            }
        } else {
            h = getMeasuredHeight();
        }

        setMeasuredDimension(getMeasuredWidth(), h);
    }
}
