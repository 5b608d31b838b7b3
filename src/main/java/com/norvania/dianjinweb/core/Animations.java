/*
 * Builds ready-to-start AnimationSet objects for view transitions: horizontal slides across the
 * parent's width, short vertical slides by a fixed pixel distance, fades taken from the platform's
 * fade resources, and a 3D turn about the view's centre. Most of them pair the movement with a
 * fade so that entering views become visible and leaving views disappear. Every factory returns a
 * new set, so callers can start one per view without sharing any state.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

public class Animations {

    /**
     * Moves the view from one full parent width to the right (RELATIVE_TO_PARENT 1.0) back to its
     * own x of 0 while it fades from transparent to opaque, both over 2000 ms. AnimationSet(false)
     * lets each child keep its own interpolator instead of sharing one.
     */
    public static AnimationSet slideInRight() {
        AnimationSet set = new AnimationSet(false);
        TranslateAnimation translate = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 1.0f, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
        translate.setDuration(2000);
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(2000);
        set.addAnimation(translate);
        set.addAnimation(alpha);
        return set;
    }

    /**
     * Mirror of slideInRight: the view starts at its laid-out position and ends one parent width
     * to the left, fading out over 2000 ms.
     */
    public static AnimationSet slideOutLeft() {
        AnimationSet set = new AnimationSet(false);
        TranslateAnimation translate = new TranslateAnimation(
                Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, -1.0f,
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
        translate.setDuration(2000);
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(2000);
        set.addAnimation(translate);
        set.addAnimation(alpha);
        return set;
    }

    public static AnimationSet slideInUp() {
        AnimationSet set = new AnimationSet(false);
        // The four-argument TranslateAnimation takes absolute pixels, so the view rises from 100
        // px below its position to 0 over 1000 ms, whatever its size.
        TranslateAnimation translate = new TranslateAnimation(0, 0, 100, 0);
        translate.setDuration(1000);
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setDuration(1000);
        set.addAnimation(translate);
        set.addAnimation(alpha);
        return set;
    }

    public static AnimationSet slideOutUp() {
        AnimationSet set = new AnimationSet(false);
        // Ends 100 px above the start while the view fades out.
        TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -100);
        translate.setDuration(1000);
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setDuration(1000);
        set.addAnimation(translate);
        set.addAnimation(alpha);
        return set;
    }

    public static AnimationSet fadeIn(Context context) {
        AnimationSet set = new AnimationSet(false);
        // Wraps the platform fade resource in a set so the return type matches the other
        // factories; the duration comes from that resource.
        Animation fade = AnimationUtils.loadAnimation(
                context, android.R.anim.fade_in);
        set.addAnimation(fade);
        return set;
    }

    public static AnimationSet fadeOut(Context context) {
        AnimationSet set = new AnimationSet(false);
        Animation fade = AnimationUtils.loadAnimation(
                context, android.R.anim.fade_out);
        set.addAnimation(fade);
        return set;
    }

    public static AnimationSet rotateIn(int width, int height) {
        AnimationSet set = new AnimationSet(false);
        // Rotates from 90 to 0 degrees about the point (width / 2, height / 2); integer division
        // drops the half pixel, so a width of 301 gives 150.
        Rotate3dAnimation rotate = new Rotate3dAnimation(90, 0, width / 2,
                height / 2, 0, false);
        rotate.setDuration(1200);
        rotate.setFillAfter(false);
        set.addAnimation(rotate);
        AlphaAnimation fade = new AlphaAnimation(0, 1);
        fade.setDuration(1200);
        set.addAnimation(fade);
        return set;
    }

    public static AnimationSet rotateOut(int width, int height) {
        AnimationSet set = new AnimationSet(false);
        AlphaAnimation fade = new AlphaAnimation(1, 0);
        fade.setDuration(1500);
        fade.setFillAfter(false);
        set.addAnimation(fade);
        // Fade and rotation run side by side over 1500 ms, turning from 0 to -90 degrees, which
        // continues in the same direction rotateIn turns in.
        Rotate3dAnimation rotate = new Rotate3dAnimation(0, -90, width / 2,
                height / 2, 0, false);
        rotate.setDuration(1500);
        set.addAnimation(rotate);
        return set;
    }
}
