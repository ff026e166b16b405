// Stand-in for the host platform: a base data field is about to show its selection list.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {
    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object field, FormShowParameter formShowParameter) {
        super(field);
        this.formShowParameter = formShowParameter;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
