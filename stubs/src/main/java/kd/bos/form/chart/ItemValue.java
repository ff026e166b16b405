// Stand-in for the host platform: a named value of a chart.
package kd.bos.form.chart;

public class ItemValue {
    private final String name;
    private final Object value;

    public ItemValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
