/*
 * String codes "1" to "3" for how a rectification review ends.
 */
package kd.fi.fircm.common;

public class ReviewMethodEnum {
    //整改通过
    public static final String RECTIFYPASS = "1";
    //申诉通过
    public static final String APPEALPASS = "2";
    //打回
    public static final String RECTIFYREBACK = "3";
}
