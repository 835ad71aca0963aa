/*
 * Declares an empty public class with no fields or methods.
 */
package com.caldevio.utils;

public class ThumbUtils {
}
