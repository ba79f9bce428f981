// Stand-in for the platform's arguments of a conversion's start: the conversion's arguments (a push's
// selected rows and default org).
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.botp.runtime.ConvertArgs;

public class InitVariableEventArgs {

    private final ConvertArgs convertArgs;

    public InitVariableEventArgs(ConvertArgs convertArgs) {
        this.convertArgs = convertArgs;
    }

    public ConvertArgs getConvertArgs() {
        return convertArgs;
    }
}
