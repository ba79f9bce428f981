package kd.fi.ap.consts;

/**
 * Base of the bills' field-key classes: the keys that all bills share.
 */
public class BillDataModel {
}
