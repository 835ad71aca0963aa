/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.caldevio.kada.ui.dialog;

public class PopupDialog {
}
