// Stand-in for FlexibleBottomNavigationView (com.neonankiti), which no registry serves: material's
// BottomNavigationView (menu from app:menu, setSelectedItemId, the item-selected listener) with the shift
// mode switch and number badges on items.
package com.neonankiti.android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

public class FlexibleBottomNavigationView extends BottomNavigationView {
    private int badgeColor = 0;

    public FlexibleBottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** With shift mode off every item keeps its label. */
    public void enableShiftMode(boolean enable) {
        setLabelVisibilityMode(enable ? LabelVisibilityMode.LABEL_VISIBILITY_AUTO
                : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }

    /** A number badge on the item, none at 0. */
    public void setItemBadgeCount(int itemId, int count) {
        if (count <= 0) {
            removeBadge(itemId);
            return;
        }
        BadgeDrawable badge = getOrCreateBadge(itemId);
        badge.setNumber(count);
        if (badgeColor != 0) {
            badge.setBackgroundColor(badgeColor);
        }
    }

    public void setItemBadgeBackgroundResource(int resId) {
        badgeColor = ContextCompat.getColor(getContext(), resId);
    }
}
