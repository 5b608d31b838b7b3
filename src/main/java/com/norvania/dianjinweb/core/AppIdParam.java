/*
 * Identifies an app by id and by identify, which handlers use as the package name.
 */
package com.norvania.dianjinweb.core;

public class AppIdParam extends BaseModel {

    @JsonField(value = "id")
    public int appId;

    @JsonField(value = "identify")
    public String identify;

}
