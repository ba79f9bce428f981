// Stand-in for the platform's screen operation that submits the bill.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Submit extends AbstractOperate {

    public Submit(String operateKey) {
        super(operateKey);
    }
}
