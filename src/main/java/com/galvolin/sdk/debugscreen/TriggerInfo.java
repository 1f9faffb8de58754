/*
 * Plain mutable record of one trigger's ID, notification count and three validity flags.
 */
package com.galvolin.sdk.debugscreen;

public class TriggerInfo {
    public String id;
    public int notificationCount;
    public boolean isWeekdayValid;
    public boolean isHoursValid;
    public boolean isRepeatTimeValid;
}
