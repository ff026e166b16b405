// Stand-in for the host platform: a gauge chart.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/**
 * Here refresh is empty; the platform's refresh redraws the chart.
 */
public class GaugeChart extends Control {
    private final Map<String, GaugeSeries> series = new LinkedHashMap<>();

    public GaugeChart(String key) {
        super(key);
    }

    public GaugeSeries createSeries(String name) {
        GaugeSeries created = new GaugeSeries();
        series.put(name, created);
        return created;
    }

    public GaugeSeries getSeries(String name) {
        return series.get(name);
    }

    public void refresh() {
    }
}
