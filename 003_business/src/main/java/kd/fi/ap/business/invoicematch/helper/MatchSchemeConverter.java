/*
 * Loads one match scheme record and copies its header settings and field rows into a
 * MatchSchemeVO, failing with a business exception when the record cannot be loaded. The result
 * feeds AbstractInvMatchService: its field rows decide which invoice values are captured and
 * compared, and its time order decides how candidates are sorted.
 */
package kd.fi.ap.business.invoicematch.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ap.vo.MatchSchemeEntryVO;
import kd.fi.ap.vo.MatchSchemeVO;

/**
 * 匹配方案（ap_matchscheme）转为匹配服务使用的方案对象
 */
public class MatchSchemeConverter {

    /**
     * @param schemeId 匹配方案主键
     * @return 方案设置及其匹配字段分录（entry：matchfield、isforce、ispreset、mappingfield）
     */
    public static MatchSchemeVO convertMatchSchemeToVO(long schemeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "ap_matchscheme");
        // A null load covers both an unknown key and a deleted scheme.
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("匹配方案不存在或已删除。", "MatchSchemeConverter_0", "fi-ap-business"));
        }
        MatchSchemeVO vo = new MatchSchemeVO();
        vo.setSchemePK(scheme.getLong("id"));
        vo.setCreateOrg(scheme.getDynamicObject("createorg"));
        vo.setUseOrg(scheme.getDynamicObject("useorg"));
        vo.setNumber(scheme.getString("number"));
        vo.setName(scheme.getString("name"));
        vo.setCtrlstrategy(scheme.getString("ctrlstrategy"));
        vo.setApplicability(scheme.getString("applicability"));
        vo.setRemark(scheme.getString("remark"));
        vo.setBiztype(scheme.getString("biztype"));
        // Only the value B is acted on by the matching service, where it sorts later business
        // times first; any other value keeps the earliest first.
        vo.setTimeorder(scheme.getString("timeorder"));
        vo.setMatchmode(scheme.getString("matchmode"));
        vo.setMatchrule(scheme.getString("matchrule"));
        vo.setMatchtype(scheme.getString("matchtype"));
        vo.setPricetolerance(scheme.getBigDecimal("pricetolerance"));
        vo.setTaxtolerance(scheme.getBigDecimal("taxtolerance"));
        vo.setAmttolerance(scheme.getBigDecimal("amttolerance"));
        vo.setPricetaxtolerance(scheme.getBigDecimal("pricetaxtolerance"));
        vo.setIsmultiple(scheme.getBoolean("ismultiple"));
        List<MatchSchemeEntryVO> entries = new ArrayList<>();
        // One entry VO is made per row, in row order. A matchfield starting with entry. is read
        // from the invoice entry and a mappingfield starting with billentry. from the inventory
        // entry; other fields come from the headers.
        for (DynamicObject row : scheme.getDynamicObjectCollection("entry")) {
            MatchSchemeEntryVO entry = new MatchSchemeEntryVO();
            entry.setMatchfield(row.getString("matchfield"));
            entry.setIsforce(row.getBoolean("isforce"));
            entry.setIspreset(row.getBoolean("ispreset"));
            entry.setMappingfield(row.getString("mappingfield"));
            entries.add(entry);
        }
        vo.setMatchSchemeEntrys(entries);
        return vo;
    }
}
