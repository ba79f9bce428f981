// Stand-in for the platform's message of an operation on one bill.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {

    private Object pkValue;
    private String message;
    private String title;
    private ErrorLevel level = ErrorLevel.Error;

    public OperateInfo() {
    }

    public OperateInfo(Object pkValue, String message) {
        this.pkValue = pkValue;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return message;
    }
}
