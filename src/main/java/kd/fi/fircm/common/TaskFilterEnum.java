package kd.fi.fircm.common;

/**
 * 任务过滤，存储常见的调用参数值
 **/
public class TaskFilterEnum {
    //0为是否质检为0的任务，直接查询质检任务，exists查不到
    public static final Long NOTQUACHECKTASK = 0L;
    //非机器处理过的任务
    public static final String NOTAUTOPROCESS = "0";
}
