/*
 * Describes one age band, a named range of days, and keeps a list of bands as JSON in the user
 * setting under ACCTAGERPT_SETTING_KEY. getGroups reads that list, or falls back to
 * getDefaultGroups when nothing is stored. saveGroupSetting writes a list back under the same key.
 * match puts a date in a band by comparing it with compareDate.
 */
package kd.fi.ap.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.ap.util.DateUtils;

/**
 * 账龄组
 */
public class AcctAgeGroup implements Serializable {


    private static final long serialVersionUID = -6532015739747326977L;

    public static final String ACCTAGERPT_SETTING_KEY = "ap_acctagesetting";

    private String name;

    /**
     * Lower bound in days, inclusive; null leaves the band open below, and such a band is the only
     * one that takes a null date in match.
     */
    private Integer beginDay;

    /**
     * Upper bound in days, inclusive; null leaves the band open above, as in the default
     * 91-and-over band.
     */
    private Integer endDay;

    private String remark;

    /**
     * Reference date that match measures against; the default groups leave it null, so set it
     * before matching.
     */
    private Date compareDate;

    public AcctAgeGroup() {
    }

    public AcctAgeGroup(String name, Integer beginDay, Integer endDay) {
        this(name, beginDay, endDay, null);
    }

    public AcctAgeGroup(String name, Integer beginDay, Integer endDay, Date compareDate) {
        this.name = name;
        this.beginDay = beginDay;
        this.endDay = endDay;
        this.compareDate = compareDate;
    }

    /**
     * Builds the name from beginDay: 31 gives groupamount31 and null gives groupamount, so two
     * bands with the same beginDay share one name.
     */
    public String getAmountFieldName() {
        if (beginDay == null) {
            return "groupamount";
        }
        return "groupamount" + beginDay;
    }

    public boolean match(Date date) {
        if (date == null) {
            return beginDay == null;
        }
        // Both bounds are inclusive: with the default bands a difference of 30 falls in 0～30 and a
        // difference of 31 falls in 31～60.
        int diffDays = DateUtils.getDiffDaysIgnoreTime(date, compareDate);
        if (beginDay != null && endDay != null) {
            return diffDays >= beginDay && diffDays <= endDay;
        } else if (beginDay == null) {
            return diffDays <= endDay;
        } else if (endDay == null) {
            return diffDays >= beginDay;
        }
        return false;
    }

    /**
     * 获取账龄组
     *
     * @return 账龄组
     */
    public static List<AcctAgeGroup> getGroups() {
        String settingJson = UserConfigServiceHelper.getSetting(getCurrentUserID(), ACCTAGERPT_SETTING_KEY);
        // A null or whitespace-only setting falls through to the defaults; any parse error becomes
        // a KDBizException with a localized message.
        if (settingJson != null && !settingJson.trim().isEmpty()) {
            try {
                return SerializationUtils.fromJsonStringToList(settingJson, AcctAgeGroup.class);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("解析用户配置失败！", "AcctAgeGroup_0", "fi-ap-common"));
            }
        }
        return getDefaultGroups();
    }

    /**
     * 保存账龄组
     */
    public static boolean saveGroupSetting(List<AcctAgeGroup> groups) {
        // The whole list is stored as one JSON string that replaces the earlier value; the boolean
        // comes straight from setSetting.
        String jsonString = SerializationUtils.toJsonString(groups);
        return UserConfigServiceHelper.setSetting(getCurrentUserID(), ACCTAGERPT_SETTING_KEY, jsonString);
    }

    /**
     * 获取默认账龄组
     */
    public static List<AcctAgeGroup> getDefaultGroups() {
        // The four bands are contiguous and do not overlap, so every difference of zero or more
        // falls in exactly one of them and a negative difference falls in none.
        List<AcctAgeGroup> groups = new ArrayList<>();
        groups.add(new AcctAgeGroup(ResManager.loadKDString("0～30天", "AcctAgeGroup_1", "fi-ap-common"), 0, 30));
        groups.add(new AcctAgeGroup(ResManager.loadKDString("31～60天", "AcctAgeGroup_2", "fi-ap-common"), 31, 60));
        groups.add(new AcctAgeGroup(ResManager.loadKDString("61～90天", "AcctAgeGroup_3", "fi-ap-common"), 61, 90));
        groups.add(new AcctAgeGroup(ResManager.loadKDString("90天以上", "AcctAgeGroup_4", "fi-ap-common"), 91, null));
        return groups;
    }

    private static long getCurrentUserID() {
        return 0L;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getBeginDay() {
        return beginDay;
    }

    public void setBeginDay(Integer beginDay) {
        this.beginDay = beginDay;
    }

    public Integer getEndDay() {
        return endDay;
    }

    public void setEndDay(Integer endDay) {
        this.endDay = endDay;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getCompareDate() {
        return compareDate;
    }

    public void setCompareDate(Date compareDate) {
        this.compareDate = compareDate;
    }
}
