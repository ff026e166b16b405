// Stand-in for the host platform: a form as its plug-ins see it.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    String getPageId();

    <T> T getService(Class<T> type);

    void close();

    void returnDataToParent(Object data);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void setFormTitle(LocaleString title);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showErrMessage(String message, String detail);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int duration);

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);
}
