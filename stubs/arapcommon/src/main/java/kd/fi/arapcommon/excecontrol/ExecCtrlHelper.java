// Stand-in for the AR/AP module's in-process control settings: "arap_execcontrol" objects (number; bizobj, a reference whose number is the entity; operation; plugin, a class name; enable) in the host's store, and the running of a customised control by its number.
package kd.fi.arapcommon.excecontrol;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExecCtrlHelper {

    /** The enabled ("enable" 1) controls set for the operation of the entity, lowest id first. */
    public static DynamicObject[] getNormalExecControl(String entityKey, String opName) {
        return BusinessDataServiceHelper.load("arap_execcontrol", "id,bizobj,operation,plugin,enable", new QFilter[] {
            new QFilter("bizobj.number", "=", entityKey), new QFilter("operation", "=", opName),
            new QFilter("enable", "=", "1")}, "id");
    }

    /**
     * Runs the customised control with the number on the objects and gives its answer; null when
     * no setting has the number or the setting is not enabled. The setting's plugin is an
     * IExecCtrlService, which gets the objects as they are; or another class with a public
     * "execute" method, which gets them as its one array parameter (or as its parameters, one by
     * one). param holds the caller's settings for the control; none of the controls reads them.
     */
    public static Object execCustomizeCtrlService(String ctrlNumber, Map<String, Object> param, Object... args) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("arap_execcontrol", "id,number,plugin,enable",
            new QFilter[] {new QFilter("number", "=", ctrlNumber)});
        if (setting == null || !setting.getBoolean("enable")) {
            return null;
        }
        String plugin = setting.getString("plugin");
        if (plugin.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("事中监控“%s”未设置插件，请检查事中监控配置。",
                "ExecCtrlHelper_0", "fi-arapcommon"), ctrlNumber));
        }
        Object service = TypesContainer.createInstance(plugin);
        if (service instanceof IExecCtrlService) {
            return ((IExecCtrlService<?>) service).execute(args);
        }
        Object[] objects = args == null ? new Object[0] : args;
        for (Method method : service.getClass().getMethods()) {
            if (!"execute".equals(method.getName())) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 1 && types[0].isArray() && fits(types[0].getComponentType(), objects)) {
                Object array = Array.newInstance(types[0].getComponentType(), objects.length);
                for (int i = 0; i < objects.length; i++) {
                    Array.set(array, i, objects[i]);
                }
                return invoke(method, service, new Object[] {array});
            }
            if (types.length == objects.length && fits(types, objects)) {
                return invoke(method, service, objects);
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("事中监控“%1$s”的插件%2$s不能执行，请检查事中监控配置。",
            "ExecCtrlHelper_1", "fi-arapcommon"), ctrlNumber, plugin));
    }

    private static boolean fits(Class<?> type, Object[] objects) {
        for (Object object : objects) {
            if (object != null && !type.isInstance(object)) {
                return false;
            }
        }
        return true;
    }

    private static boolean fits(Class<?>[] types, Object[] objects) {
        for (int i = 0; i < types.length; i++) {
            if (objects[i] != null && !types[i].isInstance(objects[i]) && !types[i].isPrimitive()) {
                return false;
            }
        }
        return true;
    }

    private static Object invoke(Method method, Object service, Object[] params) {
        try {
            return method.invoke(service, params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text naming the bills that share their information with the one on the screen: the
     * financial payables' (receivables' when isAr) numbers.
     */
    public static String getSameBillMessage(List<String> billNos, boolean isAr) {
        return getSameBillMessage(billNos, isAr ? ResManager.loadKDString("财务应收单", "ExecCtrlHelper_3", "fi-arapcommon")
            : ResManager.loadKDString("财务应付单", "ExecCtrlHelper_4", "fi-arapcommon"));
    }

    /** The text naming the bills of the given bill name that share their information with the one on the screen. */
    public static String getSameBillMessage(List<String> billNos, String billName) {
        return String.format(ResManager.loadKDString("与%1$s%2$s的往来户、金额等信息相同。", "ExecCtrlHelper_2",
            "fi-arapcommon"), billName, String.join("、", billNos == null ? new java.util.ArrayList<>() : billNos));
    }
}
