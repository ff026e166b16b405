// Stand-in for the host platform: the value of a multilingual field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String localeValue) {
        super(localeValue);
    }
}
