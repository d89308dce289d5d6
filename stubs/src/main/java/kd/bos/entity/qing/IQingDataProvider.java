// Stand-in for the host platform: data source of a Qing (analysis) home card.
package kd.bos.entity.qing;

import java.util.List;

public interface IQingDataProvider {

    QingMeta getMeta(String key);

    QingData getData(String key, int start, int limit);

    List<QingLinkageInfo> getLinkageInfo(String pageId, String ctrKey);

    void fireLinkageInfo(List<String> ids, String pageId, String formId, String appId);
}
