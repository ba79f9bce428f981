// Stand-in for the platform's row of a filter condition: brackets, compare type, field, logic and its values.
package kd.bos.entity.filter;

import java.util.List;

public class SimpleFilterRow {

    private final String leftBracket;
    private final String compareType;
    private final String fieldName;
    private final String rightBracket;
    private final String logic;
    private List<FilterValue> value;

    public SimpleFilterRow(String leftBracket, String compareType, String fieldName, String rightBracket, String logic,
        List<FilterValue> value) {
        this.leftBracket = leftBracket;
        this.compareType = compareType;
        this.fieldName = fieldName;
        this.rightBracket = rightBracket;
        this.logic = logic;
        this.value = value;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }
}
