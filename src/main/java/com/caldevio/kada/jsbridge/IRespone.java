/*
 * Sink that receives a JavaScript string to run in the page.
 */
package com.caldevio.kada.jsbridge;

public interface IRespone {
    void handle(String js);
}
