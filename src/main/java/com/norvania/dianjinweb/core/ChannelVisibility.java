/*
 * JSON result of the channel query, carrying only the show_channel flag.
 */
package com.norvania.dianjinweb.core;

public class ChannelVisibility extends BaseModel {
    @JsonField(name = "show_channel")
    public boolean showChannel;
}
