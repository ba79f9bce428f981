// The host's screens: opens a bill's view on a model, with the controls that the parts' forms.properties
// name for the form ("<form>.<control key>=<control class>", a tab's pages after its class: "<class> page1,page2").
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;

public class Screens {

    private static Properties controls;

    private static synchronized Properties controls() {
        if (controls == null) {
            controls = new Properties();
            try {
                Enumeration<URL> files = Screens.class.getClassLoader().getResources("forms.properties");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        controls.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return controls;
    }

    /** A bill view on the stored bill, or on a new one where the id is null or not stored. */
    public static BillView openBill(String formId, Object id) {
        DynamicObject bill = id == null ? null : Store.load(formId, id);
        if (bill == null) {
            bill = new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        BillView view = new BillView(parameter, new BillModel(bill));
        addControls(formId, view);
        return view;
    }

    /** Adds to the view the controls that the parts' forms.properties name for the form. */
    static void addControls(String formId, FormView view) {
        for (String key : controls().stringPropertyNames()) {
            if (key.startsWith(formId + ".")) {
                String[] declared = controls().getProperty(key).split(" ");
                Control control = TypesContainer.createInstance(declared[0]);
                if (declared.length > 1) {
                    ((Tab) control).setPages(List.of(declared[1].split(",")));
                }
                view.addControl(key.substring(formId.length() + 1), control);
            }
        }
    }
}
