/*
 * TypeResolver subclass whose getType gives ConfigCallback the ThemeStyle type for JsonParser.
 */
package com.norvania.dianjinweb.core;

class ThemeTypeToken extends JsonParser.TypeResolver<ThemeStyle> {
    final ConfigCallback callback;

    ThemeTypeToken(ConfigCallback callback) {
        this.callback = callback;
    }
}
