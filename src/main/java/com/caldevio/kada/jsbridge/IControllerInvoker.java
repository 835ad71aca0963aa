/*
 * Lets JsBridge check an action's async flag and run the action by name.
 */
package com.caldevio.kada.jsbridge;

public interface IControllerInvoker {

    boolean isAsync(String funName);

    String onJsCall(String callbackId, String funName, String... paramenters);
}
