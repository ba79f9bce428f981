// The host's operation runner: fires the plug-ins registered for the entity and operation
// ("op.<entity>.<operation>") in the platform's order, runs their validators and those registered
// ("validator.<entity>.<operation>") on the bills in the status the operation moves from, stops the bills that fail, performs the operation's own action
// (save numbers a bill without one by its entity's numbering rule and stores it, delete and noprotocoldelete remove, submit/audit/unsubmit/unaudit move billstatus A->B->C and back,
// writing only what the operation changed on the bill,
// disable/enable set a base data's enable to "0"/"1") in a transaction,
// each bill's action followed by the write-back to the bills it was converted from (WriteBacks), and returns the result.
// An unsaved bill an operation makes for the user (show) is shown as a new bill by the screen or list that ran it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class Operations {

    /** Unsaved bills an operation made for the user to edit and save (a write-off's red copy), until shown. */
    private static final List<DynamicObject> MADE = new ArrayList<>();

    /** Keeps an unsaved bill that the screen or list running the operation shows as a new bill. */
    public static synchronized void show(DynamicObject bill) {
        MADE.add(bill);
    }

    /** Shows on the view, each as a new bill, what the operation made for the user (see show). */
    static synchronized void showMade(kd.bos.form.IFormView view) {
        for (DynamicObject bill : MADE) {
            kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
            parameter.setFormId(bill.getDataEntityType().getName());
            parameter.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
            ScreenHost.cache(parameter, bill);
            view.showForm(parameter);
        }
        MADE.clear();
    }

    /** A failed result's message and its errors, as a screen or list shows them: "; " between them. */
    static String errors(OperationResult result) {
        StringBuilder errors = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
        result.getAllErrorInfo().forEach(info -> errors.append(errors.length() == 0 ? "" : "; ").append(info.getMessage()));
        return errors.toString();
    }

    /** The bills that running operations got, each with the copies of its operation: a save meanwhile clears its changes, as the platform's does. */
    private static final Map<DynamicObject, Map<String, DynamicObject>> RUNNING = java.util.Collections.synchronizedMap(new WeakHashMap<>());

    /** A bill an operation got was saved: what it changed so far is stored, not the operation's to write. */
    static void saved(DynamicObject bill) {
        Map<String, DynamicObject> loaded = RUNNING.get(bill);
        if (loaded != null) {
            loaded.put(String.valueOf(bill.getPkValue()), Store.copy(bill, false));
        }
    }

    public static DynamicObject[] load(String entityName, Object[] pks) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.load(entityName, pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    public static OperationResult run(String operationKey, String entityName, DynamicObject[] bills, OperateOption option) {
        OperationResult result = new OperationResult();
        String key = entityName + "." + operationKey;
        if ("save".equals(operationKey)) {
            for (DynamicObject bill : bills) {
                if (DynamicObject.toBigDecimal(bill.get("id")).signum() == 0) {
                    bill.set("id", Store.nextId());
                }
            }
            CodeRuleServiceHelper.injectNumbers(entityName, Arrays.asList(bills));
        }
        // The bills as the operation got them: moving a bill's status writes only what the operation changed.
        Map<String, DynamicObject> loaded = new HashMap<>();
        for (DynamicObject bill : bills) {
            loaded.put(String.valueOf(bill.getPkValue()), Store.copy(bill, false));
            RUNNING.put(bill, loaded);
        }
        List<AbstractOperationServicePlugIn> plugins = Registry.create("op." + key);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.setContext(operationKey, option, result, EntityMetadataCache.getDataEntityType(entityName));
            plugin.initialize(new InitOperationArgs(operationKey));
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
        }
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs(extended(bills));
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validators);
        }
        validators.getValidators().addAll(Registry.create("validator." + key));
        DynamicObject[] passed = validate(validators.getValidators(), entityName, operationKey, option, inStatus(operationKey, bills, result), result);
        // Where every bill failed validation the operation stops.
        if (passed.length == 0 && bills.length > 0) {
            result.setSuccess(false);
            return result;
        }
        try {
            BeforeOperationArgs before = new BeforeOperationArgs(operationKey, passed);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    return fail(result, passed, before.getCancelMessage());
                }
            }
            passed = before.getDataEntities();
            try (TXHandle tx = TX.required(key)) {
                try {
                    BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, passed);
                    for (AbstractOperationServicePlugIn plugin : plugins) {
                        plugin.beginOperationTransaction(begin);
                    }
                    passed = act(operationKey, entityName, begin.getDataEntities(), loaded, result);
                    EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, passed);
                    for (AbstractOperationServicePlugIn plugin : plugins) {
                        plugin.endOperationTransaction(end);
                    }
                } catch (RuntimeException e) {
                    tx.markRollback();
                    throw e;
                }
            }
            AfterOperationArgs after = new AfterOperationArgs(operationKey, passed);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(after);
            }
        } catch (RuntimeException e) {
            return fail(result, passed, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        for (DynamicObject bill : passed) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }

    private static ExtendedDataEntity[] extended(DynamicObject[] bills) {
        ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            entities[i] = new ExtendedDataEntity(bills[i], i, 0);
        }
        return entities;
    }

    /** Runs the validators in turn on the bills still passing; the bills none stopped. */
    private static DynamicObject[] validate(List<AbstractValidator> validators, String entityName, String operationKey,
                                            OperateOption option, DynamicObject[] bills, OperationResult result) {
        List<DynamicObject> passing = new ArrayList<>(List.of(bills));
        for (AbstractValidator validator : validators) {
            validator.setEntityKey(entityName);
            validator.setOperateKey(operationKey);
            validator.setOption(option);
            validator.setDataEntities(extended(passing.toArray(new DynamicObject[0])));
            validator.validate();
            Set<Object> failed = new HashSet<>();
            for (OperateInfo info : validator.getMessages()) {
                result.addErrorInfo(info);
                failed.add(String.valueOf(info.getPkValue()));
            }
            passing.removeIf(bill -> failed.contains(String.valueOf(bill.getPkValue())));
        }
        return passing.toArray(new DynamicObject[0]);
    }

    /** The platform's status check, ahead of the validators: a bill with a status other than the one the operation moves from stops there. */
    private static DynamicObject[] inStatus(String operationKey, DynamicObject[] bills, OperationResult result) {
        String from = Map.of("submit", "A", "audit", "B", "unsubmit", "B", "unaudit", "C").get(operationKey);
        List<DynamicObject> passing = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (from == null || bill.getString("billstatus").isEmpty() || from.equals(bill.getString("billstatus"))) {
                passing.add(bill);
            } else {
                result.addErrorInfo(new OperateInfo(bill.getPkValue(), String.format("bill %s is in status %s, not %s",
                    bill.getString("billno"), bill.getString("billstatus"), from)));
            }
        }
        return passing.toArray(new DynamicObject[0]);
    }

    private static OperationResult fail(OperationResult result, DynamicObject[] bills, String message) {
        for (DynamicObject bill : bills) {
            result.addErrorInfo(new OperateInfo(bill.getPkValue(), message));
        }
        result.setMessage(message);
        result.setSuccess(false);
        return result;
    }

    /** The operation's own action on the bills; those it could not act on get a message. */
    private static DynamicObject[] act(String operationKey, String entityName, DynamicObject[] bills, Map<String, DynamicObject> loaded,
                                       OperationResult result) {
        List<DynamicObject> done = new ArrayList<>();
        for (DynamicObject bill : bills) {
            String error = act(operationKey, entityName, bill, loaded.get(String.valueOf(bill.getPkValue())));
            if (error == null) {
                WriteBacks.run(operationKey, entityName, bill);
                done.add(bill);
            } else {
                result.addErrorInfo(new OperateInfo(bill.getPkValue(), error));
            }
        }
        return done.toArray(new DynamicObject[0]);
    }

    private static String act(String operationKey, String entityName, DynamicObject bill, DynamicObject before) {
        String status = bill.getString("billstatus");
        switch (operationKey) {
            case "save":
                Store.save(bill);
                return null;
            case "delete":
            case "noprotocoldelete":
                Store.delete(entityName, bill.getPkValue());
                Links.removeTarget(entityName, bill.getLong("id"));
                return null;
            case "submit":
                return move(bill, before, status, "A", "B");
            case "audit":
                return move(bill, before, status, "B", "C");
            case "unsubmit":
                return move(bill, before, status, "B", "A");
            case "unaudit":
                return move(bill, before, status, "C", "B");
            case "disable":
            case "enable":
                bill.set("enable", "enable".equals(operationKey) ? "1" : "0");
                Store.save(bill);
                return null;
            default:
                return null;
        }
    }

    private static String move(DynamicObject bill, DynamicObject before, String status, String from, String to) {
        if (!from.equals(status)) {
            return String.format("bill %s is in status %s, not %s", bill.getString("billno"), status, from);
        }
        bill.set("billstatus", to);
        DynamicObject stored = Store.get(bill.getDataEntityType().getName(), bill.getPkValue());
        if (stored == null || before == null) {
            Store.save(bill);
        } else {
            DynamicObject written = Store.copy(stored, false);
            writeChanges(written, bill, before);
            Store.save(written);
        }
        return null;
    }

    /**
     * Writes onto the stored bill what the operation changed on its copy since it got or last saved the bill, the
     * way the platform writes only changed values: a value the operation left alone keeps what was
     * stored meanwhile (say amounts that a settlement in the same transaction saved on the bill
     * itself). An entry whose rows the operation added, removed or reordered is written whole.
     */
    private static void writeChanges(DynamicObject stored, DynamicObject bill, DynamicObject before) {
        for (String name : new ArrayList<>(bill.valueNames())) {
            Object value = bill.get(name);
            boolean had = before.valueNames().contains(name);
            Object old = had ? before.get(name) : null;
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection storedRows = stored.getDynamicObjectCollection(name);
                if (old instanceof DynamicObjectCollection && sameRows(rows, (DynamicObjectCollection) old)
                    && sameRows(rows, storedRows)) {
                    for (int i = 0; i < rows.size(); i++) {
                        writeChanges(storedRows.get(i), rows.get(i), ((DynamicObjectCollection) old).get(i));
                    }
                } else {
                    stored.set(name, rows);
                }
            } else if (!had || !same(value, old)) {
                stored.set(name, value);
            }
        }
    }

    private static boolean sameRows(DynamicObjectCollection rows, DynamicObjectCollection others) {
        if (rows.size() != others.size()) {
            return false;
        }
        for (int i = 0; i < rows.size(); i++) {
            Object pk = rows.get(i).get("id");
            if (pk == null || !same(pk, others.get(i).get("id"))) {
                return false;
            }
        }
        return true;
    }

    private static boolean same(Object value, Object old) {
        if (value instanceof DynamicObject && old instanceof DynamicObject) {
            return same(((DynamicObject) value).getPkValue(), ((DynamicObject) old).getPkValue());
        }
        if (value instanceof Number && old instanceof Number) {
            return DynamicObject.toBigDecimal(value).compareTo(DynamicObject.toBigDecimal(old)) == 0;
        }
        return Objects.equals(value, old);
    }
}
