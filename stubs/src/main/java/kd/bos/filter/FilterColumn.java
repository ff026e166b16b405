// Stand-in for the host platform: a column of a filter panel with its caption and default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FilterColumn {
    private final String fieldName;
    private LocaleString caption;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String value) {
        defaultValues.clear();
        defaultValues.add(value);
    }

    public void setDefaultValues(Object[] values) {
        setDefaultValues(Arrays.asList(values));
    }

    public void setDefaultValues(List<?> values) {
        defaultValues.clear();
        defaultValues.addAll(values);
    }
}
