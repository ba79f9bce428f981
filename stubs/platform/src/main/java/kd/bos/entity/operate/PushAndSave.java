// Stand-in for the platform's screen operation that pushes the bill to a target bill and saves it.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class PushAndSave extends AbstractOperate {

    public PushAndSave(String operateKey) {
        super(operateKey);
    }
}
