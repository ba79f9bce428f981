/*
 * Reads per-org app parameters from the parameter cache, always under the accounting org view
 * type. The three readers build the same AppParam and differ only in how they convert the cached
 * value and what they return when it is absent: false, 0 or -1. The APxxx constants are keys for
 * the param argument.
 */
package kd.fi.ap.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SystemParameterHelper {
  /**
   * The getters below pass the same literal directly rather than this constant.
   */
  public static final String APPID = "+HKZHSKFXOX";
  
  public static final String AP001 = "ap_001";
  
  public static final String AP002 = "ap_002";
  
  public static final String AP003 = "ap_003";
  
  public static final String AP004 = "ap_004";
  
  public static final String AP006 = "ap_006";
  
  public static final String AP007 = "ap_007";
  
  public static final String AP008 = "ap_008";
  
  public static final String AP010 = "ap_010";
  
  public static final String AP011 = "ap_011";
  
  public static final String AP012 = "ap_012";
  
  public static final String AP013 = "ap_013";
  
  public static final String AP014 = "ap_014";
  
  public static final String AP015 = "ap_015";
  
  public static final String AP017 = "ap_017";
  
  public static final String AP019 = "ap_019";
  
  public static final String AP020 = "ap_020";
  
  public static boolean getParameterBoolean(long orgPk, String param) {
    AppParam appParam = new AppParam("+HKZHSKFXOX", orgPk);
    // The view type is set before loading, so the value is looked up for orgPk seen as an
    // accounting org.
    appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
    Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, param);
    if (value == null)
      return false; 
    // A non-null value is cast to Boolean, so any other stored type throws ClassCastException.
    return ((Boolean)value).booleanValue();
  }
  
  public static int getParameterInteger(long orgPk, String param) {
    AppParam appParam = new AppParam("+HKZHSKFXOX", orgPk);
    appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
    Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, param);
    if (value == null)
      return 0; 
    // Parses the value's string form, so an Integer 5 and the text "5" both give 5; non-numeric
    // text throws NumberFormatException.
    return Integer.parseInt(value.toString());
  }
  
  public static int getParameterNull(long orgPk, String param) {
    AppParam appParam = new AppParam("+HKZHSKFXOX", orgPk);
    appParam.setViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
    Object value = SystemParamServiceHelper.loadAppParameterFromCache(appParam, param);
    // Tri-state result: -1 when the parameter is unset, 1 for true and 0 for false, so callers can
    // tell "not set" from false.
    if (value == null)
      return -1; 
    return (((Boolean)value).booleanValue() == true) ? 1 : 0;
  }
}
