/*
 * Holds one entry of a matching scheme as a plain bean: a field name, the field it maps to, and
 * two flags. All of these are read and written through accessors with no checks. The flags read as
 * false and the strings as null until their setters run.
 */
package kd.fi.ap.vo;

import java.io.Serializable;

public class MatchSchemeEntryVO implements Serializable {

    private static final long serialVersionUID = 8794687866413783272L;

    /**
     * 匹配字段
     **/
    private String matchfield;
    /**
     * 是否强制匹配
     **/
    private boolean isforce;
    /**
     * 是否预关联
     **/
    private boolean ispreset;
    /**
     * 对应匹配字段
     **/
    private String mappingfield;

    /**
     * Exposes the class's serialization constant; the value is the same for every instance.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public String getMatchfield() {
        return matchfield;
    }

    public void setMatchfield(String matchfield) {
        this.matchfield = matchfield;
    }

    public boolean isIsforce() {
        return isforce;
    }

    public void setIsforce(boolean isforce) {
        this.isforce = isforce;
    }

    public boolean isIspreset() {
        return ispreset;
    }

    public void setIspreset(boolean ispreset) {
        this.ispreset = ispreset;
    }

    public String getMappingfield() {
        return mappingfield;
    }

    public void setMappingfield(String mappingfield) {
        this.mappingfield = mappingfield;
    }
}
