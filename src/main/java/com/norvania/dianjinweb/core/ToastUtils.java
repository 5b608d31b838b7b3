/*
 * Reuses one static Toast created from the first context and replaces its text on each call, so
 * repeated calls update a single toast instead of creating new ones.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    private static Toast toast;

    private static void createToast(Context context) {
        toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String content) {
        if(toast==null){
            createToast(context);
        }
        toast.setText(content);
        toast.show();
    }
}
