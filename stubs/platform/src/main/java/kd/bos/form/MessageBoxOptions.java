// Stand-in for the platform's buttons of a confirmation: OK and Cancel (answered Yes or Cancel).
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel
}
