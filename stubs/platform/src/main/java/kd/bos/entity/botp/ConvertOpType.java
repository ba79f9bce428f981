// Stand-in for the platform's ways of converting bills: push down from the source or draw up from the target.
package kd.bos.entity.botp;

public enum ConvertOpType {
    Push, Draw
}
