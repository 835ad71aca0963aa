/*
 * Reply that carries an error text; toString returns that text, and onJsCall sends it to JS.
 */
package com.caldevio.kada.jsbridge;

public class ErrorActionResult extends ActionResult {

    private String errorMsg;

    public ErrorActionResult(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return this.errorMsg;
    }
}
