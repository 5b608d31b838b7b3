/*
 * Empty common supertype for the JSON-decoded model classes.
 */
package com.norvania.dianjinweb.core;

public class BaseModel {
}
