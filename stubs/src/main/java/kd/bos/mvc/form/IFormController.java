// Stand-in for the host platform: the controller of a form, which can load its data again.
package kd.bos.mvc.form;

public interface IFormController {
    void loadData();
}
