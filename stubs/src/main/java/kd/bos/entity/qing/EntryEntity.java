// Stand-in for the host platform: entity description inside QingMeta (the stand-in reads none of it back).
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

public class EntryEntity {

    public void setKey(String key) {
    }

    public void setName(LocaleString name) {
    }

    public void setPkFieldName(String pkFieldName) {
    }
}
