// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    Object get(String name);

    Long getLong(String name);

    BigDecimal getBigDecimal(String name);
}
