/*
 * Answers ViewSwitcher.getNextView for a two-child switcher from the displayed index: the other
 * child is next. For example, displayed 0 gives child 1, and any other index gives child 0.
 */
package com.norvania.dianjinweb;

import android.view.View;
import android.widget.ViewSwitcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewAnimator;

/**
 * Robolectric's ViewAnimator keeps the displayed child in its shadow, while ViewSwitcher's
 * getNextView reads the real field: take the next view from the displayed child.
 */
@Implements(ViewSwitcher.class)
public class ViewSwitcherShadow extends ShadowViewAnimator {
    @RealObject
    ViewSwitcher realSwitcher;

    @Implementation
    protected View getNextView() {
        return realSwitcher.getChildAt(realSwitcher.getDisplayedChild() == 0 ? 1 : 0);
    }
}
