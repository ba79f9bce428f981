/*
 * Two directions, and a helper that flips a direction given by name.
 */
package kd.fi.ap.enums;

public enum EnumDirection {
    DOWN, UP;

    /**
     * Only exact "DOWN" gives UP; null included, anything else gives DOWN.
     */
    public static EnumDirection getReverse(String direction) {
        return DOWN.name().equals(direction) ? UP : DOWN;
    }
}
