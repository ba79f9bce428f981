/*
 * Maps an attachment type code to a file extension through getExtByType, which returns "unknown"
 * for any code it cannot match.
 */
package kd.fi.ap.enums;

import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public enum AttachTypeEnum {

    /**
     * The codes skip "4" and "5", so those give "unknown"; PPTX maps to "ppt".
     */
    PDF("1", "pdf"),
    PNG("2", "png"),
    DOC("3", "doc"),
    XLS("6", "xls"),
    PPTX("7", "ppt"),
    TXT("8", "txt");

    public final static String DOT = ".";
    private String type;
    private String extension;

    AttachTypeEnum(String type, String extension) {
        this.type = type;
        this.extension = extension;
    }

    /**
     * Blank input (null, empty or only whitespace) and unlisted codes both give "unknown".
     * Otherwise the match is exact, so " 1" fails while "6" gives "xls". The result has no leading
     * dot.
     */
    public static String getExtByType(final String type) {
        if (StringUtils.isBlank(type)) {
            return "unknown";
        }
        AttachTypeEnum[] values = AttachTypeEnum.values();
        Optional<AttachTypeEnum> findFirst = Stream.of(values).filter(v -> v.getType().equals(type)).findFirst();
        if (findFirst.isPresent()) {
            return findFirst.get().getExtension();
        }
        return "unknown";
    }

    public String getType() {
        return type;
    }

    public String getExtension() {
        return extension;
    }
}
