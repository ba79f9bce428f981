// Stand-in for the platform's property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    IDataEntityType getParent();
}
