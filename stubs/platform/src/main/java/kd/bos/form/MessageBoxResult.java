// Stand-in for the platform's answers to a confirmation.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
