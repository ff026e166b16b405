// Stand-in for the host platform: chart kinds.
package kd.bos.form.chart;

public enum ChartType {
    gauge
}
