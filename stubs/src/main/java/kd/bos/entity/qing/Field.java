// Stand-in for the host platform: column description inside QingMeta; only the key is read back.
package kd.bos.entity.qing;

import kd.bos.dataentity.entity.LocaleString;

public class Field {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setEntity(String entity) {
    }

    public void setName(LocaleString name) {
    }

    public void setFieldType(int fieldType) {
    }

    public void setHide(boolean hide) {
    }
}
