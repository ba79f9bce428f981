package kd.fi.ap.enums;

/**
 * Two operation kinds, COPY and OFFSET, with no attached value.
 */
public enum OperateTypeEnum {
    COPY,
    OFFSET
}
