// Stand-in for the platform's base-data control plug-in: extra use-org filter and checks when base data is assigned to orgs.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public interface IBaseDataCtrlPlugin {

    QFilter getExtendOrgQFilter();

    Boolean chectDuplicate(String billType, Long targetOrgId, List<Long> dataIds);
}
