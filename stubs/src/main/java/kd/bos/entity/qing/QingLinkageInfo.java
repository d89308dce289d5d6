// Stand-in for the host platform: a form a Qing card links to.
package kd.bos.entity.qing;

public class QingLinkageInfo {

    private String formKey;
    private String formDisplayName;

    public String getFormKey() {
        return formKey;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getFormDisplayName() {
        return formDisplayName;
    }

    public void setFormDisplayName(String formDisplayName) {
        this.formDisplayName = formDisplayName;
    }

    // Not read back in the stand-in.
    public void setFormPrimaryKey(String formPrimaryKey) {
    }
}
