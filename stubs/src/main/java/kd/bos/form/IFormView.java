// Stand-in for the host platform: the view of an open form, as plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {

    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    <T extends Control> T getControl(String key);

    OperationResult invokeOperation(String operateKey);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showForm(FormShowParameter parameter);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showTipNotification(String msg);

    /** Shown for the given milliseconds. */
    void showTipNotification(String msg, Integer duration);

    void showSuccessNotification(String msg);

    void showErrorNotification(String msg);

    /** A message shown at a field; null removes it. */
    void showFieldTip(String fieldKey, String msg);

    void updateView(String key);

    void updateView(String key, int rowIndex);
}
