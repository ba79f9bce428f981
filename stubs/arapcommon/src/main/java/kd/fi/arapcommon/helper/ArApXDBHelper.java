// Stand-in for the AR/AP module's cross-database filters on verification records; with one store there is nothing to route, so the filter keeps the records of the bill's entity.
package kd.fi.arapcommon.helper;

import kd.bos.orm.query.QFilter;

public class ArApXDBHelper {

    /**
     * The condition a verification record of the given bills must meet: its main bill type
     * ("billtype") when isMain, otherwise its entry bill type ("entry.e_billtype"), is the entity.
     */
    public static QFilter getVerifyRecordXDBFilter(String entityName, Object[] billIds, boolean isMain) {
        return new QFilter(isMain ? "billtype" : "entry.e_billtype", "=", entityName);
    }
}
