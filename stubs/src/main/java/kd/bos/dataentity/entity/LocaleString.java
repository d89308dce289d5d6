// Stand-in for the host platform: a text in the current language (one language only).
package kd.bos.dataentity.entity;

import java.util.Objects;

public class LocaleString {

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    public String getLocaleValue() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

    // Value semantics, so copies of a stored object compare equal field by field.
    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString other && Objects.equals(text, other.text);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(text);
    }
}
