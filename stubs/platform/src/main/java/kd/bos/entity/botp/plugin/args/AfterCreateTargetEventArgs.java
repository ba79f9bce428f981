// Stand-in for the platform's arguments after a conversion created its target bills, before the field
// mapping: the targets (each holding its flat source rows as "ConvertSource") and, by source field key,
// the property under which the flat source rows hold that field.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterCreateTargetEventArgs {

    private final ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, IDataEntityProperty> fldProperties;

    public AfterCreateTargetEventArgs(ExtendedDataEntitySet targetExtDataEntitySet,
                                      Map<String, IDataEntityProperty> fldProperties) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.fldProperties = fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    public Map<String, IDataEntityProperty> getFldProperties() {
        return fldProperties;
    }
}
