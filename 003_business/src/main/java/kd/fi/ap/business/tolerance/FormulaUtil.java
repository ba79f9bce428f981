package kd.fi.ap.business.tolerance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 容差策略公式工具：解析管控对象、对比对象的公式。
 * A formula is kept as the JSON description that the formula editor returns (its "expression"
 * holds the formula over field keys, e.g. "e_amount + e_tax"); the fields of a formula are the
 * identifiers it names, without function names, keywords, numbers or quoted texts.
 */
public class FormulaUtil {

    /** 公式中的标识符，可带点号路径，如 e_amount、org.name */
    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

    /** 公式中的文本常量 */
    private static final Pattern TEXT = Pattern.compile("\"[^\"]*\"|'[^']*'");

    /**
     * Tokens are lowercased before lookup, so "AND" and "True" are skipped too. A field named like
     * one of these words is never reported.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList("and", "or", "not", "true", "false", "null", "if", "else"));

    /** 表头字段所在层级 */
    private static final String HEAD = "head";

    /** 字段分属多个层级 */
    private static final String MIXED = "mixed";

    /**
     * 取公式描述中的表达式
     *
     * @param objectDesc 公式编辑器返回的公式描述（JSON）；不是JSON时即为表达式本身
     * @return 表达式，描述为空时返回空串
     */
    public static String getExpression(String objectDesc) {
        // Null or blank input yields "", which gives no fields and so the null level in
        // getFieldLevel.
        if (objectDesc == null || objectDesc.trim().isEmpty()) {
            return "";
        }
        String desc = objectDesc.trim();
        // Text that is not a JSON object is treated as the formula itself, e.g. "e_amount +
        // e_tax".
        if (!desc.startsWith("{")) {
            return desc;
        }
        try {
            JSONObject condition = JSON.parseObject(desc);
            String expression = condition.getString("expression");
            // A JSON description without "expression" yields "", not null.
            return expression == null ? "" : expression;
        } catch (JSONException e) {
            // Text that starts with "{" but does not parse is treated as the formula itself, not
            // rejected.
            return desc;
        }
    }

    /**
     * 取表达式中引用的字段，按出现顺序，去重
     *
     * @param expression 表达式，如 "e_amount + e_tax * 2"
     * @return 字段标识，如 [e_amount, e_tax]
     */
    public static List<String> getFields(String expression) {
        // Keeps the first-seen order and drops repeats: "a + b * a" gives [a, b].
        Set<String> fields = new LinkedHashSet<>(8);
        if (expression == null || expression.isEmpty()) {
            return new ArrayList<>(fields);
        }
        // Quoted texts are blanked out first so words inside them are not taken for fields.
        String formula = TEXT.matcher(expression).replaceAll(" ");
        Matcher matcher = IDENTIFIER.matcher(formula);
        while (matcher.find()) {
            // A dotted path is one token: "org.name" is reported and looked up whole, not as
            // "org".
            String token = matcher.group();
            int start = matcher.start();
            // A token glued to a digit is part of a number, such as the "e5" of 1e5.
            if (start > 0 && Character.isDigit(formula.charAt(start - 1))) {
                continue;
            }
            if (KEYWORDS.contains(token.toLowerCase())) {
                continue;
            }
            // A name followed by "(" is a function call, such as ABS(e_amount).
            int next = matcher.end();
            // Spaces before the bracket are skipped, so "ABS (e_amount)" is also treated as a
            // call.
            while (next < formula.length() && Character.isWhitespace(formula.charAt(next))) {
                next++;
            }
            if (next < formula.length() && formula.charAt(next) == '(') {
                continue;
            }
            fields.add(token);
        }
        return new ArrayList<>(fields);
    }

    /**
     * 管控对象与对比对象的字段是否同为表头或同为表体。
     * A side whose formula names no field (a constant) fits either; a side whose fields lie partly
     * in the header and partly in an entry, or in two entries, fits neither.
     *
     * @param controlParty 管控方单据标识
     * @param controlObjectDesc 管控对象公式描述
     * @param oppositeParty 对比方单据标识
     * @param oppositeObjectDesc 对比对象公式描述
     */
    public static boolean isSame(String controlParty, String controlObjectDesc, String oppositeParty, String oppositeObjectDesc) {
        String controlLevel = getFieldLevel(controlParty, controlObjectDesc);
        String oppositeLevel = getFieldLevel(oppositeParty, oppositeObjectDesc);
        // Checked before the null case, so a mixed side fails even when the other side is a
        // constant.
        if (MIXED.equals(controlLevel) || MIXED.equals(oppositeLevel)) {
            return false;
        }
        if (controlLevel == null || oppositeLevel == null) {
            return true;
        }
        // Only header versus entry is compared. Fields in two different entries, one on each side,
        // still count as the same level.
        return HEAD.equals(controlLevel) == HEAD.equals(oppositeLevel);
    }

    /**
     * @return 公式字段所在层级：表头为 head，表体为分录标识，分属多个层级为 mixed，没有字段为 null
     */
    private static String getFieldLevel(String party, String objectDesc) {
        List<String> fields = getFields(getExpression(objectDesc));
        if (fields.isEmpty()) {
            return null;
        }
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(party);
        String level = null;
        for (String field : fields) {
            String fieldLevel = findLevel(entityType, field);
            // Fields the bill does not have are reported by the caller's own existence check.
            if (fieldLevel == null) {
                continue;
            }
            if (level == null) {
                level = fieldLevel;
            } else if (!level.equals(fieldLevel)) {
                return MIXED;
            }
        }
        return level;
    }

    private static String findLevel(MainEntityType entityType, String field) {
        // An entry property found under the field name is not a header field. The search then
        // continues into the entry rows.
        IDataEntityProperty headProperty = entityType.getProperties().get(field);
        if (headProperty != null && !(headProperty instanceof EntryProp)) {
            return HEAD;
        }
        // The first entry in property order that has the field wins, so a key repeated in two
        // entries resolves to the earlier one.
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) property).getDynamicCollectionItemPropertyType();
                if (rowType.getProperties().get(field) != null) {
                    return property.getName();
                }
            }
        }
        return null;
    }
}
