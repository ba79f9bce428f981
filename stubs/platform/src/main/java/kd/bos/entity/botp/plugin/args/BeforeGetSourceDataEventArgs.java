// Stand-in for the platform's arguments before a conversion reads its source rows: the filters the rows
// must pass, to which the plug-in may add (entry fields filter entry rows).
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeGetSourceDataEventArgs {

    private final List<QFilter> qFilters;

    public BeforeGetSourceDataEventArgs(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
