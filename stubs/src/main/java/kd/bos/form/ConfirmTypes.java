// Stand-in for the host platform: kind of a confirmation box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
