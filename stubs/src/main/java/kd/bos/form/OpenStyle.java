// Stand-in for the host platform: open style of a shown form (nothing reads the style back).
package kd.bos.form;

public class OpenStyle {

    public void setShowType(ShowType showType) {
    }
}
