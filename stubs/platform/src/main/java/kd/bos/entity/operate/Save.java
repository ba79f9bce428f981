// Stand-in for the platform's screen operation that saves the bill.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Save extends AbstractOperate {

    public Save(String operateKey) {
        super(operateKey);
    }
}
