// Stand-in for the host platform: the series of a gauge chart: its settings and data.
package kd.bos.form.chart;

import java.util.HashMap;
import java.util.Map;

public class GaugeSeries {
    private final Map<String, Object> props = new HashMap<>();
    private ItemValue[] data = new ItemValue[0];

    public void setType(ChartType type) {
        props.put("type", type);
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }

    public Object getPropValue(String name) {
        return props.get(name);
    }

    public void setDetail(Map<String, Object> detail) {
        props.put("detail", detail);
    }

    public ItemValue[] getData() {
        return data;
    }

    public void setData(ItemValue[] data) {
        this.data = data.clone();
    }
}
