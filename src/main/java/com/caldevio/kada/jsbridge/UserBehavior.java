package com.caldevio.kada.jsbridge;

/**
 * A habit record the page reports through the userBehavior action, as JSON {"info":..,"name":..}.
 * info becomes the habit content and name its name (see TrackingHelper.UserHabitInfo).
 */
public class UserBehavior {

    private String info;
    private String name;

    public String getInfo() {
        return info;
    }

    public String getName() {
        return name;
    }
}
