/*
 * Validates tolerance strategy rows on save. For each strategyentry row it checks the control side
 * and then the opposite side with fieldIllegalCheck. That method pulls the field names out of the
 * object description via FormulaUtil and requires each one to exist on the party's entity metadata
 * with a BigDecimal-compatible type. Rows that pass both checks go to partyIllegalCheck for
 * header/entry consistency and the relation source rule. Messages number rows from 1, as i+1.
 */
package kd.fi.ap.opplugin.tolerance;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ap.business.tolerance.FormulaUtil;

/**
 * @Description 容差策略单据保存校验
 *                1.管控对象和对比对象中的字段需存在且为数值类型，并需同时为表头或表体
 *                2.管控方和对比方一致，则关系来源为本单；管控方和对比方不一致时，关系来源不能包含本单
 */
public class ToleranceStrategySaveValidator extends AbstractValidator{
    @Override
    public void validate() {
        //根据业务规则对数据进行校验
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject Strategy = data.getDataEntity();
            DynamicObjectCollection strategyDetails = Strategy.getDynamicObjectCollection("strategyentry");
            // An indexed loop is used because i is carried into each message as the 1-based row
            // number.
            for (int i = 0; i < strategyDetails.size(); i++) {
                DynamicObject strategyDetail = strategyDetails.get(i);
                // fieldIllegalCheck uses the party id as an entity number to look up metadata.
                String controlParty = strategyDetail.getDynamicObject("e_controlparty").getString("id"); //管控方标识
                String controlPartyName = strategyDetail.getDynamicObject("e_controlparty").getString("name");
                String oppositeParty = strategyDetail.getDynamicObject("e_oppositeparty").getString("id"); //对方标识
                String oppositePartyName = strategyDetail.getDynamicObject("e_oppositeparty").getString("name");
                String controlObjectDesc = strategyDetail.getString("e_controlobjectdesc"); //管控对象描述
                String oppositeObjectDesc = strategyDetail.getString("e_oppositeobjectdesc"); //管控对比对象描述

                // A false result has already added its message; returning here stops validation of
                // all remaining rows and entities.
                if (!fieldIllegalCheck(controlParty,controlPartyName,controlObjectDesc,data,i)) {
                    return;
                }
                if (!fieldIllegalCheck(oppositeParty,oppositePartyName,oppositeObjectDesc,data,i)) {
                    return;
                }

                String source = strategyDetail.getString("e_source");

                //管控方和对比方的合法校验
                partyIllegalCheck(controlParty,controlObjectDesc,oppositeParty,oppositeObjectDesc,source,data,i);
            }
        }
    }

    private void partyIllegalCheck(String controlParty, String controlObjectDesc,
                                   String oppositeParty, String oppositeObjectDesc, String source, ExtendedDataEntity data,int i){
        // The result of isSame alone decides this message; both source checks below run
        // regardless.
        if (!FormulaUtil.isSame(controlParty,controlObjectDesc,oppositeParty,oppositeObjectDesc)) {
            addMessage(data,String.format(ResManager.
                    loadKDString("容差策略第%s行：管控对象和对比对象需同时为表头或表体", "ToleranceStrategySaveValidator_0", "fi-ap-opplugin"), i+1));
        }
        if (controlParty.equals(oppositeParty)) {
            //设置为本单
            if (!"SELF".equals(source.replace(",",""))){
                addMessage(data,String.format(ResManager.
                        loadKDString("容差策略第%s行：管控方和对比方一致，关系来源需要设置为本单", "ToleranceStrategySaveValidator_1", "fi-ap-oppplugin"), i+1));
            }
        }else {
            //其他单据，不能设置为本单
            if (source.contains("SELF")){
                addMessage(data,String.format(ResManager.
                        loadKDString("容差策略第%s行：管控方和对比方不一致，关系来源不能包含本单", "ToleranceStrategySaveValidator_2", "fi-ap-oppplugin"), i+1));
            }
        }
    }

    /**
     * Returns false at the first missing or non-numeric field, after adding one message for it,
     * and returns true when every field passes, including when the expression yields no fields.
     */
    private boolean fieldIllegalCheck(String party,String partyName, String objectdesc, ExtendedDataEntity data,int i){
        String expression = FormulaUtil.getExpression(objectdesc);
        //获取表达式中的字段
        List<String> fields = FormulaUtil.getFields(expression);
        //管控/对比对象标识转换为实体类型
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(party);
        //获取实体类型对应的字段
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        //1.字段存在性校验
        for (String field : fields) {
            if (allFields.get(field) == null) {
                addMessage(data,String.format(ResManager.
                        loadKDString("容差策略第%1$s行：%2$s不存在%3$s属性", "ToleranceStrategySaveValidator_3", "fi-ap-oppplugin"), i+1, partyName,field));
                return false;
            }
            //2.字段类型校验
            IDataEntityProperty iDataEntityProperty = allFields.get(field);
            Class<?> propertyType = iDataEntityProperty.getPropertyType();
            // isInstance on BigDecimal.ZERO accepts BigDecimal and its supertypes such as Number
            // or Object, and rejects types like String or Integer.
            if (!propertyType.isInstance(BigDecimal.ZERO)){
                addMessage(data,String.format(ResManager.
                        loadKDString("容差策略第%1$s行：%2$s所选择的%3$s不是数值类型", "ToleranceStrategySaveValidator_4", "fi-ap-oppplugin"), i+1, partyName,field));
                return false;
            }
        }
        return true;
    }
}
