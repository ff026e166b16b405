/*
 * Deprecated string codes "0" to "6" for task pool types, from to-do through cancelled,
 * to-be-checked and to-be-approved.
 */
package kd.fi.fircm.common;

@Deprecated
public class PoolTypeEnum {
    //待处理池
    public static final String TODO="0";
    //处理中
    public static final String PROCESSING="1";
    //已完成
    public static final String COMPLET="2";
    //待上传影像
    public static final String TOUPLOADIMAGE="3";
    //取消
    public static final String CLOSEED="4";

    //待质检
    public static final String TOBECHECKED="5";

    //待审查
    public static final String TOBEAPPROVED="6";
}
