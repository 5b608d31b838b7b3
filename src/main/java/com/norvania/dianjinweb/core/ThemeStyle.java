/*
 * Theme description decoded from the config's style JSON: press and title colors as strings for
 * AppUtils.parseColor, the style id naming the theme folder, and the zip URL.
 */
package com.norvania.dianjinweb.core;

public class ThemeStyle extends BaseModel{

    @JsonField(name = "back_button_press")
    public String backButtonPress;

    @JsonField(name = "theme_url")
    public String themeUrl;

    @JsonField(name = "style_id")
    public Integer styleId;

    @JsonField(name = "title_background")
    public String titleBackground;

    @JsonField(name = "download_button_press")
    public String downloadButtonPress;
}
