// The host's conversion (push): builds target bills from source bills by the plain field-mapping rule that
// the part registering the conversion ships ("botp/<source>-<target>.properties"), fires the conversion
// plug-ins registered as "convert.<source>.<target>" in the platform's order and, when asked, saves the
// targets through the operation runner (which records their links to the source rows and writes back).
//
// A rule file has one "key=value" a line, "#" comments, in this order of meaning:
//   source.entry=entry            the source entry whose rows (one target row each) the push reads
//   target.entry=detailentry      the target entry those rows become
//   target.merge=true             all the source bills go into one target (rows of each, head from the first)
//   head.<field>=<expression>     a target head field
//   row.<field>=<expression>      a target entry row field
//   billrow.<entry>.<field>=<expression>  a field of the one row of another target entry per target bill
//   writeback.on=save|audit       when a saved target counts on its source rows (see WriteBacks)
//   writeback.<field>=+<field>    a source row field that the target row field adds to ("-" takes from)
//   operation=pushpayapply        the source's screen and list operation that runs the conversion (see target)
// An expression is a 'constant' text, true or false, a number, a stored object found by one field ("bos_billtype[number=X]"), or a
// source field path: a head field ("org", "org.name", "id") or, with the source entry's name in front, a
// field of the source row ("entry.e_amount").
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateTargetEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Conversions {

    /** The flat source rows a target bill was made from, as plug-ins read them from the target. */
    private static final String CONVERT_SOURCE = "ConvertSource";

    /** The push step: {"push": source, "target": entity, "ids": [...], "save": true, "opType": "Draw"}. */
    static Map<String, Object> step(JSONObject step) {
        Map<String, Object> result = new LinkedHashMap<>();
        String source = step.getString("push");
        String target = step.getString("target");
        result.put("push", source);
        result.put("target", target);
        List<Object> ids = new ArrayList<>();
        step.getJSONArray("ids").forEach(id -> ids.add(Runner.plain(id)));
        ConvertOpType opType = step.containsKey("opType") ? ConvertOpType.valueOf(step.getString("opType"))
            : ConvertOpType.Push;
        List<DynamicObject> targets = push(source, target, ids, opType);
        if (step.getBooleanValue("save")) {
            result.put("saved", Runner.print(OperationServiceHelper.executeOperate("save", target,
                targets.toArray(new DynamicObject[0]), OperateOption.create())));
        }
        result.put("result", Runner.print(targets));
        return result;
    }

    /**
     * Builds the target bills (not saved) from the source bills, one target per source bill (one for all where the
     * rule's "target.merge=true" line says so): initVariable,
     * beforeBuildRowCondition, afterBuildQueryParemeter (the "id in" filter), beforeGetSourceData (more
     * filters), the source rows read, afterGetSourceData, the targets made (new ids, status A, their flat
     * source rows as "ConvertSource"), afterCreateTarget, the field mapping (an unmapped org takes the
     * push's default org), the rows' links ("<entry>_lk": source entity, bill and row), afterConvert.
     */
    public static List<DynamicObject> push(String source, String target, List<Object> ids, ConvertOpType opType) {
        Map<String, String> lines = lines(source, target);
        ConvertRuleElement rule = rule(source, target, lines);
        if (rule == null) {
            throw new IllegalArgumentException("no conversion rule from " + source + " to " + target);
        }
        BillEntityType sourceType = (BillEntityType) EntityMetadataCache.getDataEntityType(source);
        BillEntityType targetType = (BillEntityType) EntityMetadataCache.getDataEntityType(target);
        List<AbstractConvertPlugIn> plugins = Registry.create("convert." + source + "." + target);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.setContext(sourceType, targetType, opType);
            plugin.setRule(rule);
        }
        List<ListSelectedRow> selected = new ArrayList<>();
        Set<Long> billIds = new HashSet<>();
        for (Object id : ids) {
            ListSelectedRow row = new ListSelectedRow(DynamicObject.toBigDecimal(id).longValue());
            DynamicObject stored = Store.get(source, id);
            row.setBillNo(stored == null ? null : stored.getString("billno"));
            selected.add(row);
            billIds.add(DynamicObject.toBigDecimal(id).longValue());
        }
        PushArgs args = new PushArgs(selected);
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.initVariable(new InitVariableEventArgs(args));
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.beforeBuildRowCondition(new BeforeBuildRowConditionEventArgs(selected));
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", billIds));
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs(filters));
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.beforeGetSourceData(new BeforeGetSourceDataEventArgs(filters));
        }

        // The source rows that pass the filters: one per source entry row (per bill without an entry).
        String sourceEntry = rule.getSourceEntry();
        String select = sourceEntry == null ? "id" : "id," + sourceEntry + ".id";
        Map<Long, DynamicObject> bills = new LinkedHashMap<>();
        Map<Long, List<DynamicObject>> billRows = new LinkedHashMap<>();
        List<DynamicObject> flatRows = new ArrayList<>();
        DynamicObjectType flatType = new DynamicObjectType(source);
        for (Map<String, Object> found : Store.query(source, select, filters.toArray(new QFilter[0]), null, 0)) {
            long billId = DynamicObject.toBigDecimal(found.get("id")).longValue();
            Object rowId = sourceEntry == null ? null : found.get(sourceEntry + ".id");
            if (sourceEntry != null && rowId == null) {
                continue;
            }
            DynamicObject bill = bills.computeIfAbsent(billId, id -> Store.load(source, id));
            DynamicObject row = rowId == null ? null : row(bill, sourceEntry, rowId);
            billRows.computeIfAbsent(billId, id -> new ArrayList<>()).add(row);
            flatRows.add(flat(flatType, bill, sourceEntry, row));
        }
        if (flatRows.isEmpty()) {
            throw new IllegalStateException("no rows of " + source + " to push to " + target);
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterGetSourceData(new AfterGetSourceDataEventArgs(flatRows));
        }

        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        boolean merge = "true".equals(lines.get("target.merge"));
        int index = 0;
        for (Long billId : billRows.keySet()) {
            if (merge && index > 0) {
                break;
            }
            DynamicObject bill = new DynamicObject(targetType);
            bill.set("id", Store.nextId());
            bill.set("billstatus", "A");
            ExtendedDataEntity entity = new ExtendedDataEntity(bill, index, 0);
            List<DynamicObject> convertSource = new ArrayList<>();
            for (DynamicObject flat : flatRows) {
                if (merge || flat.getLong("id") == billId) {
                    convertSource.add(flat);
                }
            }
            entity.putExtendedValue(CONVERT_SOURCE, convertSource);
            set.add(target, entity);
            targets.add(bill);
            index++;
        }
        Map<String, IDataEntityProperty> fldProperties = new LinkedHashMap<>();
        for (IDataEntityProperty property : flatType.getProperties()) {
            String name = property.getName();
            String key = sourceEntry != null && name.startsWith(sourceEntry + ".") ? name.substring(sourceEntry.length() + 1) : name;
            fldProperties.putIfAbsent(key, property);
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterCreateTarget(new AfterCreateTargetEventArgs(set, fldProperties));
        }

        index = 0;
        for (Map.Entry<Long, List<DynamicObject>> sourceBill : billRows.entrySet()) {
            DynamicObject bill = targets.get(merge ? 0 : index);
            DynamicObject from = bills.get(sourceBill.getKey());
            List<DynamicObject> rows = sourceBill.getValue();
            // A merged target takes its head from the first source bill only.
            if (index++ == 0 || !merge) {
                map(rule.getHeadMappings(), bill, from, sourceEntry, rows.get(0));
                if (bill.get("org") == null && args.getDefOrgId() != 0L) {
                    DynamicObject org = Store.load("bos_org", args.getDefOrgId());
                    bill.set("org", org == null ? (Object) args.getDefOrgId() : org);
                }
                for (Map.Entry<String, Map<String, String>> billRow : rule.getBillRowMappings().entrySet()) {
                    DynamicObject targetRow = bill.getDynamicObjectCollection(billRow.getKey()).addNew();
                    targetRow.set("id", Store.nextId());
                    map(billRow.getValue(), targetRow, from, sourceEntry, rows.get(0));
                }
            }
            String targetEntry = rule.getTargetEntry();
            if (targetEntry == null) {
                continue;
            }
            DynamicObjectCollection targetRows = bill.getDynamicObjectCollection(targetEntry);
            for (DynamicObject row : rows) {
                DynamicObject targetRow = targetRows.addNew();
                targetRow.set("id", Store.nextId());
                map(rule.getRowMappings(), targetRow, from, sourceEntry, row);
                DynamicObject link = targetRow.getDynamicObjectCollection(targetEntry + "_lk").addNew();
                link.set(targetEntry + "_lk_stableid", source);
                link.set(targetEntry + "_lk_sbillid", sourceBill.getKey());
                link.set(targetEntry + "_lk_sid", row == null ? 0L : row.getLong("id"));
            }
        }
        for (AbstractConvertPlugIn plugin : plugins) {
            plugin.afterConvert(new AfterConvertEventArgs(set));
        }
        return targets;
    }

    private static DynamicObject row(DynamicObject bill, String entry, Object rowId) {
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            if (Store.compare(row.getPkValue(), rowId) == 0) {
                return row;
            }
        }
        return null;
    }

    /** A flat source row: the bill's fields by name, the row's as "<entry>.<field>", references by id. */
    private static DynamicObject flat(DynamicObjectType type, DynamicObject bill, String entry, DynamicObject row) {
        DynamicObject flat = new DynamicObject(type);
        for (String name : new ArrayList<>(bill.valueNames())) {
            Object value = bill.get(name);
            if (!(value instanceof DynamicObjectCollection)) {
                flat.set(name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        if (row != null) {
            for (String name : new ArrayList<>(row.valueNames())) {
                Object value = row.get(name);
                if (!(value instanceof DynamicObjectCollection)) {
                    flat.set(entry + "." + name, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
        }
        return flat;
    }

    private static void map(Map<String, String> mappings, DynamicObject target, DynamicObject bill, String entry,
                            DynamicObject row) {
        for (Map.Entry<String, String> mapping : mappings.entrySet()) {
            Object value = value(mapping.getValue(), bill, entry, row);
            if (value != null) {
                target.set(mapping.getKey(), Runner.kept(target, mapping.getKey(), value));
            }
        }
    }

    private static Object value(String expression, DynamicObject bill, String entry, DynamicObject row) {
        if (expression.length() >= 2 && expression.startsWith("'") && expression.endsWith("'")) {
            return expression.substring(1, expression.length() - 1);
        }
        if ("true".equals(expression) || "false".equals(expression)) {
            return Boolean.valueOf(expression);
        }
        if (expression.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(expression);
        }
        Matcher lookup = Pattern.compile("(\\w+)\\[(\\w+)=(.*)]").matcher(expression);
        if (lookup.matches()) {
            List<DynamicObject> found = Store.load(lookup.group(1),
                new QFilter[] {new QFilter(lookup.group(2), "=", lookup.group(3))}, null);
            return found.isEmpty() ? null : found.get(0);
        }
        if (entry != null && expression.startsWith(entry + ".")) {
            return row == null ? null : row.get(expression.substring(entry.length() + 1));
        }
        return bill.get(expression);
    }

    /**
     * The target of the source's screen or list operation that runs a conversion: the registered conversion whose
     * rule names the operation, else for "push" the target the user picks (named) or the one registered; null where
     * the operation runs none.
     */
    public static String target(String source, String operationKey, String named) {
        List<String> targets = new ArrayList<>();
        for (String key : Registry.keys("convert." + source + ".")) {
            String target = key.substring(key.lastIndexOf('.') + 1);
            Map<String, String> lines = lines(source, target);
            if (lines != null && operationKey.equals(lines.get("operation"))) {
                return target;
            }
            targets.add(target);
        }
        if (!"push".equals(operationKey)) {
            return null;
        }
        return named != null ? named : targets.size() == 1 ? targets.get(0) : null;
    }

    /** The rule from source to target that a part ships, or null. */
    public static ConvertRuleElement rule(String source, String target) {
        return rule(source, target, lines(source, target));
    }

    /** The rule from source to target of the rule file's lines, or null without them. */
    private static ConvertRuleElement rule(String source, String target, Map<String, String> lines) {
        if (lines == null) {
            return null;
        }
        ConvertRuleElement rule = new ConvertRuleElement(source, target, lines.get("source.entry"),
            lines.get("target.entry"), lines.getOrDefault("writeback.on", "save"));
        lines.forEach((key, value) -> {
            if (key.startsWith("head.")) {
                rule.getHeadMappings().put(key.substring(5), value);
            } else if (key.startsWith("row.")) {
                rule.getRowMappings().put(key.substring(4), value);
            } else if (key.startsWith("billrow.") && key.indexOf('.', 8) > 0) {
                int dot = key.indexOf('.', 8);
                rule.getBillRowMappings().computeIfAbsent(key.substring(8, dot), k -> new LinkedHashMap<>())
                    .put(key.substring(dot + 1), value);
            } else if (key.startsWith("writeback.") && !"writeback.on".equals(key)) {
                rule.getWriteBacks().put(key.substring(10), value);
            }
        });
        return rule;
    }

    /** The lines of the rule file from source to target that a part ships, or null. */
    private static Map<String, String> lines(String source, String target) {
        String file = "botp/" + source + "-" + target + ".properties";
        InputStream in = Conversions.class.getClassLoader().getResourceAsStream(file);
        if (in == null) {
            return null;
        }
        Map<String, String> lines = new LinkedHashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (!line.isEmpty() && !line.startsWith("#") && eq > 0) {
                    lines.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return lines;
    }
}
