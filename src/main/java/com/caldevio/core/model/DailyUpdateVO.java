package com.caldevio.core.model;

import java.util.List;

/**
 * The launch configuration file: a timestamp and named entries (the launch ad image among them).
 */
public class DailyUpdateVO {
    private String timeStamp;
    private List<DailyUpdateBaseVO> data;

    public String getTimeStamp() {
        return timeStamp;
    }

    public List<DailyUpdateBaseVO> getData() {
        return data;
    }

    /**
     * One named entry with its value and the time it last changed.
     */
    public static class DailyUpdateBaseVO {
        private String name;
        private String value;
        private String timeStamp;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getTimeStamp() {
            return timeStamp;
        }
    }
}
