/*
 * Fixed RGB colours for the interface, plus three mutable selected colours that start equal to the
 * primary, light and accent defaults. Code that reads the selected fields sees whatever was last
 * assigned, while the constants stay fixed.
 */
package com.norvania.dianjinweb.core;

import android.graphics.Color;

/**
 * 主题颜色
 */
public class ThemeColors {
    public static final class Palette {

        public final static int primaryColor = Color.rgb(3, 119, 189);

        public final static int lightBlueColor = Color.rgb(225, 242, 245);

        public final static int accentColor = Color.rgb(9, 150, 233);

        public final static int backgroundGray = Color.rgb(242, 242, 242);

        /**
         * textDarkColor and textSecondaryColor hold the same grey but are separate constants.
         */
        public final static int textDarkColor = Color.rgb(114, 114, 114);

        public final static int textLightColor = Color.rgb(153, 153, 153);

        public final static int textSecondaryColor = Color.rgb(114, 114, 114);

        public final static int yellowColor = Color.rgb(253, 196, 16);

        public final static int tealColor = Color.rgb(0, 152, 186);

        public final static int dividerColor = Color.rgb(213, 213, 213);

        public final static int borderColor = Color.rgb(229, 229, 229);

        public final static int pageBackgroundColor = Color.parseColor("#F5F5F5");

        public final static int grayMidColor = Color.rgb(123, 123, 123);

        /**
         * These fields are non-final and set only once, when the class loads, so a reassigned
         * value lasts for the rest of the process and is never reset from the defaults.
         */
        public static int selectedPrimaryColor = primaryColor;
        public static int selectedLightColor = lightBlueColor;
        public static int selectedAccentColor = accentColor;

    }
}
