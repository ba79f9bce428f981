// Stand-in for the platform's listener before a base-data field's selection list (F7) opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
