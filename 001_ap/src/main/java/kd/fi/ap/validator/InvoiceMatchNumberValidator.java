/*
 * Checks, when a match is saved, that each invoice row's match results follow the chain of
 * upstream and downstream bills chosen on the page. The chain is read as a MatchBillChain from the
 * operation's pagechaindata variable. For each invoice row, the results are grouped by bill entity
 * and the chain is cut off at the row's match rule. Each bill level is then compared both with the
 * level before it and with the row's unmatched total. Matching is by amount when matchtype is AMT
 * and by quantity otherwise.
 */
package kd.fi.ap.validator;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ap.vo.MatchBillChain;

import org.apache.commons.lang3.tuple.Pair;

/**
 * <p>匹配保存校验，确保匹配的数据基于匹配上下游所选的数据关联关系.</p>
 */
public class InvoiceMatchNumberValidator extends AbstractValidator {

    @Override
    public void validate() {

        MatchBillChain matchBillChain = JSON.parseObject(getOption().getVariableValue("pagechaindata"), MatchBillChain.class);

        LinkedList<MatchBillChain.MatchChain> chains = matchBillChain.getChains();
        Map<String, MatchBillChain.MatchChain> chainMap = matchBillChain.getChainMap();

        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String matchType = dataEntity.getString("matchtype");
            DynamicObjectCollection invEntrys = dataEntity.getDynamicObjectCollection("entry");
            DynamicObjectCollection resultEntrys = dataEntity.getDynamicObjectCollection("resultentry");

            // Results are grouped on two levels, first by invoice pk and then by bill entity key,
            // so the results for one row and one chain level can be fetched directly.
            Map<Long, Map<String, List<DynamicObject>>> resultGroupMap = resultEntrys.stream()
                    .collect(Collectors.groupingBy(e -> e.getLong("rs_invpk"),
                            Collectors.groupingBy(e -> e.getString("rs_entity"))));

            for (DynamicObject invEntry : invEntrys) {
                // Any matchtype other than AMT selects the quantity fields.
                BigDecimal invUnMatchTotal = invEntry.getBigDecimal(matchType.equals("AMT") ? "unmatchamt" : "unmatchqty");
                Long invPk = invEntry.getLong("invpk");
                Map<String, List<DynamicObject>> invResultMap = resultGroupMap.get(invPk);
                // The row number is zero-based here, and each message adds 1 back to show the
                // row's seq.
                int invSeq = invEntry.getInt("seq") - 1;
                if (invResultMap == null) {
                    // This throws instead of adding a message, so validation of the whole batch
                    // stops at the first row that has no results.
                    throw new KDBizException(String.format(ResManager.loadKDString("第%d行收票单数据尚未进行匹配，请先进行数据匹配！","InvoiceMatchNumberValidator_0", "fi-ap-opplugin"),invSeq + 1));
                }
                String invMatchRule = invEntry.getString("invmatchrule");
                // Chain map keys are looked up in lower case. Example: with chains A, B, C and the
                // rule mapped to B, the index is 1 and the limit is 2, so only A and B are
                // checked. A rule with no chain gives indexOf -1 and a limit of 0, so no chain is
                // checked.
                int limit = chains.indexOf(chainMap.get(invMatchRule.toLowerCase())) + 1;
                List<MatchBillChain.MatchChain> validChains = chains.stream().limit(limit).collect(Collectors.toList());
                // 上下游匹配关系校验
                Map<Long, Pair<BigDecimal, Integer>> baseMap = null;
                String matchTypeKey = matchType.equals("AMT") ? "rs_amt" : "rs_qty";
                MatchBillChain.MatchChain baseChain = null;
                for (MatchBillChain.MatchChain chain : validChains) {
                    // 获得当前实体的匹配结果
                    List<DynamicObject> entityResults = invResultMap.getOrDefault(chain.getBillEntity(), new ArrayList<>(0));
                    String chainEntityName = MetadataServiceHelper.getDataEntityType(chain.getBillEntity()).getDisplayName().getLocaleValue();
                    // The continue keeps baseMap and baseChain from the last level that had
                    // results, so the next level is compared with that one.
                    if (entityResults.size() == 0) {
                        addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("收票单第%1$s行未选择%2$s的匹配数据","InvoiceMatchNumberValidator_1", "fi-ap-opplugin"), invSeq + 1, chainEntityName));
                        continue;
                    }
                    // The first level with results becomes the base, where each result entry id
                    // maps to its matched value and its row number.
                    if (baseMap == null) {
                        baseMap = entityResults.stream().collect(Collectors.toMap(e -> e.getLong("rs_entryid"), e -> Pair.of(e.getBigDecimal(matchTypeKey), e.getInt("rs_seq"))));
                        baseChain = chain;
                    } else {
                        // Each later level is summed per upstream entry id. Example: base entry 7
                        // matched 100, and this level has two rows pointing to 7 with 60 and 40.
                        // The sum of 100 equals the base value, so no message is added. compareTo
                        // ignores scale, so 100.00 equals 100.
                        Map<Long, List<DynamicObject>> upentryPkGroup = entityResults.stream().collect(Collectors.groupingBy(e -> e.getLong("rs_upentrypk")));
                        Map<Long, BigDecimal> collect = upentryPkGroup.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
                                kv -> kv.getValue().stream().map(e -> e.getBigDecimal(matchTypeKey)).reduce(BigDecimal.ZERO, BigDecimal::add)));
                        for (Map.Entry<Long, BigDecimal> keyVal : collect.entrySet()) {
                            Pair<BigDecimal, Integer> compare = baseMap.get(keyVal.getKey());
                            BigDecimal compare2 = keyVal.getValue();
                            boolean flag = Objects.nonNull(compare) && Objects.nonNull(compare2) && compare.getLeft().compareTo(compare2) == 0;
                            // When compare is null, an upstream entry missing from the base, the
                            // message is reported without a row number.
                            if (!flag && baseChain != null) {
                                String compareEntity = MetadataServiceHelper.getDataEntityType(baseChain.getBillEntity()).getDisplayName().getLocaleValue();
                                addErrorMessage(extendedDataEntity,
                                        String.format(ResManager.loadKDString("%1$s第%2$s行匹配数值与%3$s匹配数值之和不相等！","InvoiceMatchNumberValidator_2", "fi-ap-opplugin"), compareEntity, compare == null ? "" : compare.getRight(), chainEntityName));
                            }
                        }
                        // This level becomes the base for the next one.
                        baseMap = entityResults.stream().collect(Collectors.toMap(e -> e.getLong("rs_entryid"), e -> Pair.of(e.getBigDecimal(matchTypeKey), e.getInt("seq") - 1)));
                        baseChain = chain;
                    }
                    BigDecimal matchTotal = entityResults.stream().map(e -> e.getBigDecimal(matchTypeKey)).reduce(BigDecimal.ZERO, BigDecimal::add);
                    // 校验合计
                    if (invUnMatchTotal.compareTo(BigDecimal.ZERO) != 0 && matchTotal.compareTo(invUnMatchTotal) != 0) {
                        addErrorMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("收票单第%1$s行匹配数值与%2$s匹配数值之和不相等！","InvoiceMatchNumberValidator_3", "fi-ap-opplugin"), invSeq + 1, chainEntityName));
                    }
                }
            }
        }
    }
}
