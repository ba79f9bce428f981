/*
 * Two match levels, BILL and ENTRY, carrying no extra data.
 */
package kd.fi.ap.enums;

public enum InvMatchType {
    BILL, ENTRY
}
