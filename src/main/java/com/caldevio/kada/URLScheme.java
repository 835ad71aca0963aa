/*
 * Holds the SCHEMA string, equal in value to Constants.SCHEMA.
 */
package com.caldevio.kada;

public class URLScheme {
    public static final String SCHEMA = "hhdd";
}
