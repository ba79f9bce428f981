// Stand-in for the platform's arguments after a conversion built the query of its source bills: the filters
// (the first on "id" holding the selected bill ids as a set), which the plug-in may narrow.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class AfterBuildQueryParemeterEventArgs {

    private final List<QFilter> qFilters;

    public AfterBuildQueryParemeterEventArgs(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
