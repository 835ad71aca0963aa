/*
 * Empty class that declares no fields or methods.
 */
package com.caldevio.core.medal;

public class MeadlTest {
}
