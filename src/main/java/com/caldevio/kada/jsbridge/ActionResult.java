package com.caldevio.kada.jsbridge;

/**
 * The value a bridge action hands back to the page. toString() is the text sent to JS, so a
 * result of "" counts as "no answer yet" for JsBridge.callHandler.
 */
public class ActionResult {

    private String result;

    public ActionResult(String result) {
        this.result = result;
    }

    public String getResult() {
        return result;
    }

    @Override
    public String toString() {
        return result == null ? "" : result;
    }
}
