package com.caldevio.core.model;

/**
 * Parent channel configuration: where its page bundle (a zip) is downloaded from.
 */
public class MomVO {
    private String zipUrl;

    public String getZipUrl() {
        return zipUrl;
    }
}
