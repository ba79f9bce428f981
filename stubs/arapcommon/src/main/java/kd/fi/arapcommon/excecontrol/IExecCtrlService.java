// Stand-in for the AR/AP module's customised in-process control service: the check an "arap_execcontrol" setting names by its number, run on the objects a caller gives.
package kd.fi.arapcommon.excecontrol;

/**
 * P is the kind of object the control works on, as its implementation declares it; the caller
 * hands the objects over unchanged.
 */
public interface IExecCtrlService<P> {

    /** Runs the control on the objects and gives its answer; what the answer holds is the control's own. */
    <T> T execute(Object... param);
}
