/*
 * Converts between JSON and objects with one shared Gson. Field keys come from JsonField where
 * present and from the Java field name otherwise. TypeResolver recovers a generic type such as
 * List<AdBanner> from an anonymous subclass so that it can be passed to fromJson.
 */
package com.norvania.dianjinweb.core;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * JSON与对象互转, 字段名取自{@link JsonField}
 */
public class JsonParser {

    private static final Gson gson = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
        @Override
        public String translateName(Field field) {
            JsonField jsonField = field.getAnnotation(JsonField.class);
            if (jsonField == null) {
                return field.getName();
            }
            return jsonField.name().length() > 0 ? jsonField.name() : jsonField.value();
        }
    }).create();

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * 取得泛型参数的类型, 子类形如 new TypeResolver&lt;List&lt;AdBanner&gt;&gt;(){}
     */
    public static class TypeResolver<T> {

        public Type getType() {
            return resolve(getClass());
        }

        /**
         * Drops type arguments: List<AdBanner> gives List.
         */
        public static Class<?> getRawType(Type type) {
            return TypeToken.get(type).getRawType();
        }

        /**
         * 直接父类的第一个泛型参数, 如ActionHandler子类的参数类型
         */
        public static Type resolve(Class<?> clazz) {
            // Works only when clazz's direct superclass is parameterized. An anonymous new
            // TypeResolver<List<AdBanner>>(){} gives List<AdBanner>. A plain new TypeResolver<X>()
            // has Object as its superclass, so the cast throws ClassCastException.
            return ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments()[0];
        }
    }
}
