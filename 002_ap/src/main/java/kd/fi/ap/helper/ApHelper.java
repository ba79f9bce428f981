/*
 * Static helpers for bill data. One tests for emptiness, where blank strings and zero Long or
 * BigDecimal values count as empty. One formats numbers with thousands grouping and a set count of
 * decimals, one joins Long IDs into comma-separated text for an SQL IN clause, and the rest
 * collect primary keys from DynamicObject arrays and collections. The methods share no state and
 * need no order of calls.
 */
package kd.fi.ap.helper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class ApHelper {

    /**
     * 判断对象是否为空
     *
     * @param o 待判断对象
     * @return 对象为null或者对象为0或者字符串为""时返回true，其他返回false
     */
    public static boolean isEmpty(Object o) {
        // A null o fails every instanceof test and reaches the last branch, which returns true.
        // Only String, Long and BigDecimal get value checks; for any other type, such as Integer
        // 0, the result is empty only when null.
        if (o instanceof String) {
            return ((o == null) || (o.toString().trim().length() == 0));
        } else if (o instanceof Long) {
            return ((o == null) || ((Long) o == 0));
        } else if (o instanceof BigDecimal) {
            // compareTo ignores scale, so 0.00 counts as empty too.
            return (o == null || ((BigDecimal) o).compareTo(BigDecimal.ZERO) == 0);
        } else {
            return (o == null);
        }
    }

    /**
     * 格式化数字
     */
    public static String formatDecimal(BigDecimal val, int scale) {


        DecimalFormat decimalFormat = new DecimalFormat();

        decimalFormat.applyPattern(toPattern(scale));
        return decimalFormat.format(val);
    }

    public static String toPattern(int scale) {
        StringBuilder s = new StringBuilder(25);
        // Example: scale 2 gives "###,###,###,###,##0.00", so 1234567.5 formats as "1,234,567.50".
        s.append("###,###,###,###,##0.");
        for (int i = 0; i < scale; i++) {
            s.append('0');
        }

        return s.toString();
    }


    /**
     * 将Long列表转换为in子句里面的sql语句
     */
    public static String idListToInClause(List<Long> idList) {
        StringBuilder sb = new StringBuilder();
        // An empty list is rejected here; a null list throws NullPointerException at size().
        if (idList.size() == 0) {
            throw new IllegalArgumentException("intList.size cannot be 0!");
        }
        if (idList.size() == 1)
            sb.append(idList.get(0));
        else {
            Iterator<Long> it = idList.iterator();
            int n = idList.size();
            // Appends the first n-1 IDs, each followed by ", ", and then the last one. So [1, 2,
            // 3] becomes "1, 2, 3" with no trailing separator.
            for (int i = 0; i < n - 1; ++i)
                sb.append(it.next()).append(", ");
            sb.append(it.next());
        }
        return sb.toString();
    }


    public static List<String> getIdList(DynamicObject[] infos) {
        List<String> idList = new ArrayList<>(infos.length);
        for (DynamicObject info : infos) {
            // Each key becomes text through toString. A null array throws NullPointerException,
            // and so does a null key.
            idList.add(info.getPkValue().toString());
        }
        return idList;
    }


    public static List<Object> getIdList(DynamicObjectCollection objs) {
        List<Object> pks = new ArrayList<>();
        // A null or empty collection gives an empty list instead of an exception.
        if (objs != null && objs.size() > 0) {
            for (DynamicObject obj : objs) {
                pks.add(obj.getPkValue());
            }
        }
        return pks;
    }


    /**
     * 获取多选基础资料集合的ID集合，基础资料存在 fbasedataid中
     *
     * @param objs 取pkid的集合
     * @return 这个objs集合里面的pkid数组
     */
    public static List<Object> getIdList4MultiBase(DynamicObjectCollection objs) {
        List<Object> pks = new ArrayList<>();
        if (objs != null && objs.size() > 0) {
            for (DynamicObject obj : objs) {
                // The key is read from the nested fbasedataid object. A row where that object is
                // null throws NullPointerException here.
                pks.add(obj.getDynamicObject("fbasedataid").getPkValue());
            }
        }
        return pks;
    }


}
