// Stand-in for the platform's arguments of a conversion's start.
package kd.bos.entity.botp.plugin.args;

public class InitVariableEventArgs {
}
