/*
 * Runs the in-process monitoring checks configured for an entity and operation against a set of
 * bills, and collects an error message per bill id. getExecControlInfo reads the configuration
 * records, and getExecControlValidator turns each record's plugin class name into a validator
 * bean. The property names that all validators request are merged and loaded in a single query.
 * Validators then run in configuration order, and each receives only the bills that no earlier
 * validator has flagged.
 */
package kd.fi.ap.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 事中监控ExecControl控制方法
 */
public class ExecControlService {
    private static final Log logger = LogFactory.getLog(ExecControlService.class);

    /**
     * 按事中监控配置校验单据
     * @param entityKey 实体标识
     * @param opName 操作名称
     * @param billIds 单据id集合
     * @return 验证结果map，key：单据id，value：错误信息
     */
    public Map<Long, String> getExecControlInfo(String entityKey, String opName, Set<Long> billIds) {
        logger.info("ExecControlService getExecControlInfo entityKey is " + entityKey + ",opName is " + opName);
        // A missing entity key or operation name, or no configured validator, returns an empty
        // map, which means no bill is blocked.
        if (EmptyUtils.isEmpty(entityKey) || EmptyUtils.isEmpty(opName)) {
            return new HashMap<>(2);
        }
        DynamicObject[] execControls = ExecCtrlHelper.getNormalExecControl(entityKey, opName);
        List<IOthersExecCtrlService> controlValidators = getExecControlValidator(execControls);
        logger.info("ExecControlService getExecControlInfo controlValidators size : " + controlValidators.size());
        if (EmptyUtils.isEmpty(controlValidators)) {
            return new HashMap<>(2);
        }
        // A set is used so a property requested by several validators is selected only once.
        Set<String> selectors = new HashSet<>(controlValidators.size());
        //加载出所有事中监控需要校验的属性，统一加载
        for(IOthersExecCtrlService controlValidator: controlValidators){
            selectors.addAll(controlValidator.preparePropertys());
        }
        DynamicObject[] otherBills = BusinessDataServiceHelper.load(entityKey, String.join(",", selectors),
                new QFilter[]{new QFilter("id", "in", billIds)});
        Map<Long, String> result = new HashMap<>(64);
        if(EmptyUtils.isNotEmpty(otherBills)){
            for(IOthersExecCtrlService validator: controlValidators){
                //这里对不需要校验的数据进行过滤，即前置已经写入过错误信息的数据不需要继续校验
                otherBills = Arrays.stream(otherBills).filter(bill -> !result.containsKey(bill.getLong("id"))).toArray(DynamicObject[]::new);
                //具体事中监控的校验
                Map<Long, String> messageMap = validator.validate(otherBills);
                if(EmptyUtils.isNotEmpty(messageMap)){
                    result.putAll(messageMap);
                }
            }
        }
        return result;
    }

    /**
     * 初始化用户在“事中监控”配置的插件（具体的校验逻辑）
     * @param execControls 事中监控配置的插件
     * @return 事中监控校验集合
     */
    private List<IOthersExecCtrlService> getExecControlValidator(DynamicObject[] execControls){
        List<IOthersExecCtrlService> execControlValidators = new ArrayList<>(2);
        if (EmptyUtils.isNotEmpty(execControls)) {
            for (DynamicObject execControl : execControls) {
                //其他系统配置的插件
                try {
                    // The plugin field must hold a fully qualified class name that BeanFactory can
                    // build. A lookup or bean failure stops the whole check with a business error
                    // that names the configured business object.
                    IOthersExecCtrlService execControlValidator = (IOthersExecCtrlService) BeanFactory.getBean(Class.forName(execControl.getString("plugin")));
                    execControlValidators.add(execControlValidator);
                } catch (KDException | ClassNotFoundException e) {
                    throw new KDBizException(String.format(ResManager.loadKDString("事中监控配置错误,请确认实体对象为【%1$s】的事中监控基础资料是否配置正确。", "ExecControlService_0", "fi-ap-mservice"),
                            execControl.getString("bizobj.name")));
                }
            }
        }
        return execControlValidators;
    }
}
