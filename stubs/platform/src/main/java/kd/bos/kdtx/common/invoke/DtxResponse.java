// Stand-in for the platform's answer of a compensating service.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {

    private Object result;

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
