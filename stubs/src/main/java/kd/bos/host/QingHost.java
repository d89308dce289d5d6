// Stand-in for the host platform: a Qing (analysis) home card asking its data form's plug-in for columns, rows and linked forms.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingLinkageInfo;
import kd.bos.entity.qing.QingMeta;
import kd.bos.mvc.SessionManager;

/**
 * The card opens the data form (FormHost) as a page of the session; the plug-in that is an
 * IQingDataProvider answers. Rows are asked page by page from start 1 until a page comes back
 * empty, short or null.
 */
public final class QingHost {

    private static final int PAGE_SIZE = 1000;

    private final FormHost form;
    private final IQingDataProvider provider;
    private final String pageId = UUID.randomUUID().toString();

    private QingHost(FormHost form, IQingDataProvider provider) {
        this.form = form;
        this.provider = provider;
        SessionManager.getCurrent().addView(pageId, form.getView());
    }

    public static QingHost open(String formId) {
        FormHost form = FormHost.openNew(formId);
        IQingDataProvider provider = form.getView().plugins().stream()
                .filter(IQingDataProvider.class::isInstance).map(IQingDataProvider.class::cast).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("QingHost: form " + formId + " has no Qing data plug-in"));
        return new QingHost(form, provider);
    }

    public HostView getView() {
        return form.getView();
    }

    public QingMeta getMeta() {
        return provider.getMeta(formId());
    }

    /** All rows, with the column index of the first page. */
    public QingData getData() {
        QingData all = new QingData();
        List<Object[]> rows = new ArrayList<>();
        for (int start = 1; ; start += PAGE_SIZE) {
            QingData page = provider.getData(formId(), start, PAGE_SIZE);
            if (page == null) {
                break;
            }
            if (all.getDataindex() == null) {
                all.setDataindex(page.getDataindex());
            }
            rows.addAll(page.getRows());
            if (page.getRows().size() < PAGE_SIZE) {
                break;
            }
        }
        all.setRows(rows);
        return all;
    }

    public List<QingLinkageInfo> getLinkageInfo(String ctrKey) {
        return provider.getLinkageInfo(pageId, ctrKey);
    }

    /** The user drills from the chart into a linked form with the ids of the clicked data. */
    public void fireLinkage(QingLinkageInfo info, List<String> ids) {
        JsonObject key = JsonParser.parseString(info.getFormKey()).getAsJsonObject();
        provider.fireLinkageInfo(ids, key.get("PageId").getAsString(), key.get("FormId").getAsString(),
                key.get("AppId").getAsString());
    }

    private String formId() {
        return form.getView().getFormShowParameter().getFormId();
    }
}
