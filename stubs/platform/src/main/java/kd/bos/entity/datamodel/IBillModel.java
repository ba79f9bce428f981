// Stand-in for the platform's data model of a bill: the bill's id and whether it is being filled by an import.
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {

    Object getPKValue();

    boolean isFromImport();
}
