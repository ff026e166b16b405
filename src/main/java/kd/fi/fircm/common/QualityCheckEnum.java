package kd.fi.fircm.common;

/**
 * 质检状态
 **/
public class QualityCheckEnum {
    //待分发
    public static final String UNDISTRIBUTED_VALUE = "0";
    //处理中
    public static final String HANDLING_VALUE = "1";
    //待整改
    @Deprecated
    public static final String RECTIFYING_VALUE = "2";
    //待复核
    @Deprecated
    public static final String REVIEW_VALUE = "3";
    //已完成
    public static final String COMPLETED_VALUE = "4";
    //已关闭
    public static final String CLOSED_VALUE = "5";
    //暂停
    @Deprecated
    public static final String PAUSE_VALUE = "6";
}
