// Plain stand-in for the Umeng push vendor service: a push message.
package com.umeng.message.entity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A push message read from its JSON: {"msg_id":..., "body":{"title":..., "text":..., "ticker":...,
 * "after_open":...}, "extra":{"key":"value", ...}}. Title and text are also read from the top
 * level when there is no "body".
 */
public class UMessage {

    public String msg_id;
    public String title;
    public String text;
    public String ticker;
    public String after_open;
    public Map<String, String> extra = new HashMap<String, String>();

    public UMessage(JSONObject json) {
        msg_id = json.optString("msg_id", null);
        JSONObject body = json.optJSONObject("body");
        if (body == null) {
            body = json;
        }
        title = body.optString("title", null);
        text = body.optString("text", null);
        ticker = body.optString("ticker", null);
        after_open = body.optString("after_open", null);
        JSONObject extraJson = json.optJSONObject("extra");
        if (extraJson != null) {
            Iterator<String> keys = extraJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                extra.put(key, extraJson.optString(key));
            }
        }
    }
}
