/*
 * Column display states as ints: show is 11 and hide is 0.
 */
package kd.fi.ap.enums;

public enum ListColumnDisplay{
    show(11),
    hide(0),
    ;

    private int intValue;

    ListColumnDisplay(int value) {
        this.intValue = value;
    }
    public int getValue() {
        return intValue;
    }


}
