package kd.fi.ap.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ap.vo.ManualVerifyParam;

/**
 * 手工核销服务：核销手工核销界面选中的主方行与辅方行
 */
public interface IManualVerifyService {

    /**
     * 手工核销
     *
     * @param mainRows 主方行（main_ 开头的字段：单据、分录、物料、本次核销数量、基本数量、金额）
     * @param asstRows 辅方行（asst_ 开头的同名字段）
     * @param param 核销参数，生成的核销记录ID写回 recordPks
     */
    void manualVerify(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualVerifyParam param);
}
