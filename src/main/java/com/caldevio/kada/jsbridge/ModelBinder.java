package com.caldevio.kada.jsbridge;

/**
 * todo: binder of method parameter
 */
public class ModelBinder {

    protected Object binder(String... args) {
        return args;
    }
}
