// Replacement for the framework layer: form input helpers (must-input, enabled, visible, quiet value setting).
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public final class TmcViewInputHelper {

    private TmcViewInputHelper() {
    }

    public static void registerMustInput(IFormView view, boolean mustInput, String... fieldKeys) {
        throw new UnsupportedOperationException("TmcViewInputHelper.registerMustInput not yet");
    }

    public static void registerDisableStatus(IFormView view, String... fieldKeys) {
        throw new UnsupportedOperationException("TmcViewInputHelper.registerDisableStatus not yet");
    }

    public static void registerVisibleStatus(IFormView view, String[] fieldKeys, boolean visible) {
        throw new UnsupportedOperationException("TmcViewInputHelper.registerVisibleStatus not yet");
    }

    /** True when every field has a value. */
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean flag, String... fieldKeys) {
        throw new UnsupportedOperationException("TmcViewInputHelper.checkMustInput not yet");
    }

    public static void showErrTip(IFormView view, String fieldKey, String msg) {
        throw new UnsupportedOperationException("TmcViewInputHelper.showErrTip not yet");
    }

    public static void hideErrTip(IFormView view, String fieldKey) {
        throw new UnsupportedOperationException("TmcViewInputHelper.hideErrTip not yet");
    }

    public static void setValWithoutDataChanged(IDataModel model, String prop, Object value) {
        throw new UnsupportedOperationException("TmcViewInputHelper.setValWithoutDataChanged not yet");
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String prop, Object value) {
        throw new UnsupportedOperationException("TmcViewInputHelper.setValWithoutPropChgEvt not yet");
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String prop, Object value,
            int rowIndex) {
        throw new UnsupportedOperationException("TmcViewInputHelper.setValWithoutPropChgEvt not yet");
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String prop, Object value,
            int rowIndex, int parentRowIndex) {
        throw new UnsupportedOperationException("TmcViewInputHelper.setValWithoutPropChgEvt not yet");
    }

    public static void batchFillEntity(String entryKey, AbstractFormDataModel model, List<Map<String, Object>> rows) {
        throw new UnsupportedOperationException("TmcViewInputHelper.batchFillEntity not yet");
    }
}
