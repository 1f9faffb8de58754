/*
 * Mutable set of weekdays stored as a bit mask, with one bit per day from Monday at 1 to Sunday at
 * 64. Factories create the set empty, full or from raw flags. The add and set methods only OR bits
 * in, so no method clears a day once it is set. Instances are mutable, so a change made through
 * one holder is seen by every other holder of the same instance.
 */
package com.galvolin.sdk.config;

public class Weekdays {

    public static final int MONDAY = 1;
    public static final int TUESDAY = 2;
    public static final int WEDNESDAY = 4;
    public static final int THURSDAY = 8;
    public static final int FRIDAY = 16;
    public static final int SATURDAY = 32;
    public static final int SUNDAY = 64;
    /**
     * Sum of the seven day bits, 1 through 64, which is 127.
     */
    public static final int WHOLE_WEEK = 127;

    private int mFlags;

    public static Weekdays empty() {
        return new Weekdays(0);
    }

    public static Weekdays wholeWeek() {
        return new Weekdays(WHOLE_WEEK);
    }

    /**
     * Stores the flags unmasked, so bits above 64 are kept by getFlags but ignored by toString.
     */
    public static Weekdays fromFlags(int flags) {
        return new Weekdays(flags);
    }

    private Weekdays(int flags) {
        this.mFlags = flags;
    }

    public int getFlags() {
        return mFlags;
    }

    public void addFlags(int flags) {
        this.mFlags |= flags;
    }

    /**
     * True only when every bit of the argument is set: with flags 1, isSet(MONDAY | FRIDAY) is
     * false because 1 & 17 is 1, not 17; isSet(0) is always true.
     */
    public boolean isSet(int flags) {
        return (mFlags & flags) == flags;
    }

    public boolean isMonday() {
        return isSet(MONDAY);
    }

    public boolean isTuesday() {
        return isSet(TUESDAY);
    }

    public boolean isWednesday() {
        return isSet(WEDNESDAY);
    }

    public boolean isThursday() {
        return isSet(THURSDAY);
    }

    public boolean isFriday() {
        return isSet(FRIDAY);
    }

    public boolean isSaturday() {
        return isSet(SATURDAY);
    }

    public boolean isSunday() {
        return isSet(SUNDAY);
    }

    public void setMonday() {
        this.mFlags |= MONDAY;
    }

    public void setTuesday() {
        this.mFlags |= TUESDAY;
    }

    public void setWednesday() {
        this.mFlags |= WEDNESDAY;
    }

    public void setThursday() {
        this.mFlags |= THURSDAY;
    }

    public void setFriday() {
        this.mFlags |= FRIDAY;
    }

    public void setSaturday() {
        this.mFlags |= SATURDAY;
    }

    public void setSunday() {
        this.mFlags |= SUNDAY;
    }

    @Override
    public String toString() {
        // Appends the bit index of each set day, from Monday as 0 to Sunday as 6; flags 17 (Monday
        // and Friday) give 04, and an empty set gives an empty string.
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // Math.pow returns a double, and the cast gives the exact powers 1 through 64.
            int flag = (int) (Math.pow(2, i));
            if ((mFlags & flag) == flag) {
                sb.append(Integer.toString(i));
            }
        }
        return sb.toString();
    }
}
