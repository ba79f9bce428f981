// Stand-in for the platform's screen operation that submits the bill and opens a new one.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class SubmitAndNew extends AbstractOperate {

    public SubmitAndNew(String operateKey) {
        super(operateKey);
    }
}
