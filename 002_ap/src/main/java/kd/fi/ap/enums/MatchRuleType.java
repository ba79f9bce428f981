package kd.fi.ap.enums;

/**
 * Three kinds of match rule, ORDER, REC and IN, carrying no data.
 */
public enum MatchRuleType {
    ORDER,
    REC,
    IN
}
