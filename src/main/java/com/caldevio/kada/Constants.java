/*
 * Holds the SCHEMA string, the same value that URLScheme.SCHEMA holds.
 */
package com.caldevio.kada;

public class Constants {

    public static final String SCHEMA = "hhdd";
}
