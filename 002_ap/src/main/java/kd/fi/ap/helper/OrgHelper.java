/*
 * Wraps the shared arapcommon OrgHelper for the payable app. Where callers don't supply them, it
 * fixes the app id to "ap" and the org type to ORGTYPE_SETTLEMENT. It also offers small org
 * lookups: the base currency from "ap_init" data, ids from loaded org objects, a cached "bos_org"
 * load and org pattern ids. getOrgIDApp picks a default org for a form. An explicit SELECT_ORG_ID
 * custom parameter wins; otherwise it takes the login org if the user is authorized for it, or
 * else the first authorized org.
 */
package kd.fi.ap.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;

public class OrgHelper {
  /**
   * Holds the same value as ORGTYPE_ACCOUNT; the wrappers below pass it as the org type attribute
   * when the caller gives none.
   */
  public static final String ORGTYPE_SETTLEMENT = "fisaccounting";
  /** 组织 - 会计组织 */
  public static final String ORGTYPE_ACCOUNT = "fisaccounting";
  
  @Deprecated
  public static DynamicObjectCollection getAuthorizedBankOrg(Long userID, String entityID, String permissionItem) {
      // The app id is fixed to "ap" here; the App-suffixed variants take the app id from the
      // caller instead.
      return kd.fi.arapcommon.helper.OrgHelper.getAuthorizedBankOrgByAppId(userID, "ap", entityID, permissionItem, ORGTYPE_SETTLEMENT);
  }
  
  @Deprecated
  public static DynamicObjectCollection getAuthorizedBankOrgApp(Long userID, String entityID, String permissionItem, String appId) {
      return kd.fi.arapcommon.helper.OrgHelper.getAuthorizedBankOrgByAppId(userID, appId, entityID, permissionItem, ORGTYPE_SETTLEMENT);
  }
  
  public static List<Long> getAuthorizedBankOrgId(Long userID, String entityID, String permissionItem) {
      return kd.fi.arapcommon.helper.OrgHelper.getAuthorizedBankOrgIds(userID, "ap", entityID, permissionItem, ORGTYPE_SETTLEMENT);
  }
  
  public static List<Long> getAuthorizedBankOrgIdApp(Long userID, String entityID, String permissionItem, String appId) {
      return kd.fi.arapcommon.helper.OrgHelper.getAuthorizedBankOrgIds(userID, appId, entityID, permissionItem, ORGTYPE_SETTLEMENT);
  }
  
  /**
   * This overload passes the caller's attributes string where the shorter overloads pass
   * ORGTYPE_SETTLEMENT.
   */
  @Deprecated
  public static DynamicObjectCollection getAuthorizedBankOrg(Long userID, String entityID, String permissionItem,String attributes) {
      return kd.fi.arapcommon.helper.OrgHelper.getAuthorizedBankOrgByAppId(userID, "ap", entityID, permissionItem, attributes);
  }
  
  @Deprecated
  public static DynamicObjectCollection getAuthorizedBankOrgApp(Long userID, String entityID, String permissionItem,String attributes, String appId) {
      return kd.fi.arapcommon.helper.OrgHelper.getAuthorizedBankOrgByAppId(userID, appId, entityID, permissionItem, attributes);
  }
  
  @Deprecated
  public static DynamicObjectCollection getAuthorizedBankOrg(String entityID, String permissionItem) {
    // The user comes from the current request context, then the four-argument overload runs with
    // ORGTYPE_SETTLEMENT as attributes.
    long userId = RequestContext.get().getCurrUserId();
    return getAuthorizedBankOrg(Long.valueOf(userId), entityID, permissionItem, ORGTYPE_SETTLEMENT);
  }
  
  public static List<DynamicObject> getAuthorizedInitializedOrgs(String entityID, String permissionItem) {
    return kd.fi.arapcommon.helper.OrgHelper.getAuthorizedInitializedOrgs(entityID, permissionItem, false);
  }
  
  public static List<DynamicObject> getAppAuthorizedInitializedOrgs(String appEntity, String entityID, String permissionItem) {
    // The flag passed on is true only when appEntity equals "ar_init"; any other value, null
    // included, gives false, as getAuthorizedInitializedOrgs does.
    return kd.fi.arapcommon.helper.OrgHelper.getAuthorizedInitializedOrgs(entityID, permissionItem, "ar_init".equals(appEntity));
  }
  
  public static DynamicObject getBaseCurrency(long orgId) {
    // The standard currency is read from the org's "ap_init" initialization data through
    // InitHelper.
    InitHelper init = new InitHelper(orgId, "ap_init");
    return init.getStandardCurrency();
  }
  
  public static List<Long> getIdList(List<DynamicObject> orgList) {
    // Presized to the input, and ids keep the order of orgList; an empty list gives an empty
    // result.
    List<Long> idList = new ArrayList<>(orgList.size());
    for (DynamicObject org : orgList)
      idList.add(Long.valueOf(org.getLong("id"))); 
    return idList;
  }
  
  public static DynamicObject getOrgById(long id) {
    // The cache map is keyed by the boxed id, so the lookup uses the same Long; an org that isn't
    // found yields null.
    Map<Object, DynamicObject> orgMap = BusinessDataServiceHelper.loadFromCache(new Object[] { Long.valueOf(id) }, "bos_org");
    return orgMap.get(Long.valueOf(id));
  }
  
  public static List<Object> getOrgPattern() {
    // Keeps only patterns whose patterntype is "1" or "2"; only their ids go into the result.
    DynamicObjectCollection typeColl = QueryServiceHelper.query("bos_org_pattern", "id,number", new QFilter[] { new QFilter("patterntype", "in", new String[] { "1", "2" }) });
    List<Object> patternList = new ArrayList<>(8);
    for (DynamicObject d : typeColl)
      patternList.add(d.get("id")); 
    return patternList;
  }
  
  public static long getOrgID(FormShowParameter parameter, String entityName) {
    return getOrgIDApp(parameter, entityName, "ap");
  }
  
  public static long getOrgIDApp(FormShowParameter parameter, String entityName, String appId) {
    // Stays -1 when no org can be chosen: no SELECT_ORG_ID parameter and no authorized org.
    long orgID = -1L;
    Map<String, Object> customParams = parameter.getCustomParams();
    long loginOrgID = RequestContext.get().getOrgId();
    long userID = RequestContext.get().getCurrUserId();
    boolean existMap = (customParams != null);
    // A SELECT_ORG_ID custom parameter takes precedence and is parsed from its string form, so
    // non-numeric text throws NumberFormatException.
    Object target = existMap ? customParams.get("SELECT_ORG_ID") : null;
    if (target != null) {
      orgID = Long.parseLong(target.toString());
    } else {
      List<Long> orgIdList = getAuthorizedBankOrgIdApp(Long.valueOf(userID), entityName, "47156aff000000ac", appId);
      if (!orgIdList.isEmpty())
        orgID = orgIdList.contains(Long.valueOf(loginOrgID)) ? loginOrgID : orgIdList.get(0).longValue(); 
    } 
    return orgID;
  }
  
  @Deprecated
  public static boolean checkloginOrg(String appId) {
  	// The shared check receives true only when appId equals "ap".
  	return kd.fi.arapcommon.helper.OrgHelper.checkloginOrg("ap".equals(appId));
  }
}
