// Stand-in for the host platform: a text in the current locale (one locale only).
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String localeValue;

    public LocaleString() {
        this(null);
    }

    public LocaleString(String localeValue) {
        this.localeValue = localeValue;
    }

    public String getLocaleValue() {
        return localeValue;
    }

    @Override
    public String toString() {
        return localeValue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocaleString && java.util.Objects.equals(localeValue, ((LocaleString) o).localeValue);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(localeValue);
    }
}
