package kd.fi.ap.mservice;

import java.util.Set;

import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 自动核销服务：入库类单据（主方）与财务应付单（辅方）按数量自动核销
 */
public interface IAutoVerifyService {

    /**
     * 自动核销
     *
     * @param mainIds 主方单据ID，如采购入库单
     * @param asstIds 辅方财务应付单ID
     * @param scheme 核销方案：按关联关系或按核心单据核销
     */
    void autoVerify(Set<Long> mainIds, Set<Long> asstIds, SettleSchemeVO scheme);
}
