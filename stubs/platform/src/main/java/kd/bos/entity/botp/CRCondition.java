// Stand-in for the platform's condition an expression editor returns (JSON): the expression, its description and its
// translated text.
package kd.bos.entity.botp;

public class CRCondition {

    private String expression;
    private String exprDesc;
    private String exprTran;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    public String getExprTran() {
        return exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
