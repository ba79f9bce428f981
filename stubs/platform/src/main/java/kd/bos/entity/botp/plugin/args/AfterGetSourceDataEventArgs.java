// Stand-in for the platform's arguments after a conversion read its source rows: one flat row per source
// entry row, with the bill's and the row's fields ("id" the bill, "<entry>.id" the row, references by id).
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterGetSourceDataEventArgs {

    private final List<DynamicObject> sourceRows;

    public AfterGetSourceDataEventArgs(List<DynamicObject> sourceRows) {
        this.sourceRows = sourceRows;
    }

    public List<DynamicObject> getSourceRows() {
        return sourceRows;
    }
}
