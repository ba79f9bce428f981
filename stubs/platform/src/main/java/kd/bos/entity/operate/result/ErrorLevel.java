// Stand-in for the platform's levels of an operation message.
package kd.bos.entity.operate.result;

public enum ErrorLevel {
    Error, Warning, FatalError, NotOperate
}
