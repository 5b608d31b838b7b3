/*
 * Helpers that load bitmaps from assets or files into drawables, and build state-list backgrounds
 * with pressed, disabled and default entries.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DrawableUtils {

    /**
     * Cached from the first context passed to loadAssetDrawable and reused by every later call,
     * whatever context that call passes.
     */
    private static AssetManager assets;

    /**
     * Returns null when the asset cannot be opened. The error is printed, not thrown.
     */
    public static Drawable loadAssetDrawable(Context context, String assetPath) {
        Drawable drawable = null;
        if (assets == null) {
            assets = context.getResources().getAssets();
        }

        try {
            InputStream is = assets.open(assetPath);
            drawable = new BitmapDrawable(BitmapFactory.decodeStream(is));
            is.close();
            is = null;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return drawable;
    }

    /**
     * Same as loadAssetDrawable but reads a file path. Failures are swallowed silently and give
     * null, and the context argument is unused.
     */
    public static Drawable loadFileDrawable(Context context, String filePath) {
        Drawable drawable = null;
        try {
            InputStream is = null;
            is = new FileInputStream(filePath);
            drawable = new BitmapDrawable(BitmapFactory.decodeStream(is));
            is.close();
            is = null;
        } catch (IOException e) {
        } catch (Exception e) {
        }

        return drawable;
    }

    /**
     * Order matters here. StateListDrawable picks the first state set that matches, so the empty
     * catch-all set must be added last or it would hide the pressed and disabled entries.
     */
    public static void setStateDrawableBackground(Context context, View view, Drawable pressedDrawable,
                                                  Drawable normalDrawable, Drawable disableDrawable) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // Pressed applies only while the view is also enabled. A pressed but disabled view falls
        // through to the disabled entry.
        int[] pressedState = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
        stateListDrawable.addState(pressedState, pressedDrawable);
        // The negated attribute matches views whose enabled state is false.
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, disableDrawable);
        stateListDrawable.addState(new int[]{}, normalDrawable);
        view.setBackgroundDrawable(stateListDrawable);
    }

    /**
     * Builds the same three-entry state list from plain colors, each wrapped in a ColorDrawable,
     * in the same order: pressed, disabled, catch-all.
     */
    public static void setStateColorBackground(Context context, View view, int normalColor,
                                               int pressColor, int disableColor) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        Drawable pressDrawable = new ColorDrawable(normalColor);
        Drawable normalDrawable = new ColorDrawable(pressColor);
        Drawable disableDrawable = new ColorDrawable(disableColor);
        int[] pressedState = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
        stateListDrawable.addState(pressedState, pressDrawable);
        stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, disableDrawable);
        stateListDrawable.addState(new int[]{}, normalDrawable);
        view.setBackgroundDrawable(stateListDrawable);
    }
}
