// Stand-in for the AR/AP module's wrapper that runs an invoice-cloud action inside an operation and books its failure on the bill.
package kd.fi.arapcommon.business.piaozone.kingdee.action;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A failed call (error code other than "0000", a reply that is not JSON, or an exception such as no
 * configuration or no answer) adds one error for the bill to the operation result, with the bill
 * number as title; the call never throws.
 */
public class ActionWrapper4Op {

    private static final Log logger = LogFactory.getLog(ActionWrapper4Op.class);

    private final IAction action;
    private final OperationResult operationResult;
    private final Object pkValue;
    private final String billNo;

    public ActionWrapper4Op(IAction action, OperationResult operationResult, Object pkValue, String billNo) {
        this.action = action;
        this.operationResult = operationResult;
        this.pkValue = pkValue;
        this.billNo = billNo;
    }

    public ActionWrapper4Op(IAction action, OperationResult operationResult, DynamicObject bill) {
        this(action, operationResult, bill.getPkValue(), bill.getString("billno"));
    }

    public ActionResponse executeResponse() {
        ActionResponse response;
        try {
            response = JSON.parseObject(action.execute(), ActionResponse.class);
            if (response == null) {
                response = failure("9999", "发票云未返回数据。");
            }
        } catch (RuntimeException e) {
            logger.error("ActionWrapper4Op " + action.desc() + " failed", e);
            response = failure("9999", e.getMessage());
        }
        if (!response.success()) {
            String message = action.desc() + "：执行失败，" + response.getDescription();
            OperateInfo info = new OperateInfo(pkValue, message);
            info.setTitle(billNo);
            operationResult.addErrorInfo(info);
        }
        return response;
    }

    private static ActionResponse failure(String errcode, String description) {
        ActionResponse response = new ActionResponse();
        response.setErrcode(errcode);
        response.setDescription(description);
        return response;
    }
}
