// Stand-in for the AR/AP module's data check as the platform's health check runs it: it is given the condition ("org" in the orgs, and "createtime" >= start, <= end), then asked for its result.
package kd.fi.arapcommon.check.base;

import kd.bos.orm.query.QFilter;

public interface DataCheckService {

    CheckResult getCheckResult();

    void setQFilter(QFilter filter);
}
