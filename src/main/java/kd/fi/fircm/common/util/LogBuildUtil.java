/*
 * Builds log records for an operation from the current request context and the form's app. Both
 * overloads resolve the form's app number to an app id through AppMetadataCache, and fall back to
 * a single space when the number is empty or unknown. The first overload returns an AppLogInfo
 * with a plain-text description and the system time from TimeService. The second returns an
 * OpLogAppInfo whose operation name and description are multilingual enum values, with the time
 * taken from the local clock. Neither overload submits the record, so the caller must pass it on
 * to the log service.
 */
package kd.fi.fircm.common.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.service.TimeService;

public class LogBuildUtil {

    /**
     * Takes the user id through Long.valueOf and stamps the time from TimeService, unlike the
     * second overload, which uses getCurrUserId and new Date().
     */
    public static AppLogInfo buildLogInfo(IFormView formView, String msg, Long orgId, String bizObjId, String opName) {
        AppLogInfo logInfo = new AppLogInfo();
        //操作人ID
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
        //操作应用号
        String appNumber = formView.getFormShowParameter().getAppId();
        // A single space rather than an empty value is stored when no app id can be found.
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        logInfo.setBizAppID(appId);
        //操作单据ID
        logInfo.setBizObjID(bizObjId);
        //操作组织
        logInfo.setOrgID(orgId);
        //操作时间
        TimeService timeService = new TimeService();
        logInfo.setOpTime(timeService.getCurrentSystemTime());
        //客户端类型
        logInfo.setClientType(RequestContext.get().getClient());
        //客户端IP
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        //操作类型
        logInfo.setOpName(opName);
        //操作详情
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    /**
     * 记录操作日志
     * @param formView 操作单据的单据视图或列表视图
     * @param orgId 操作组织（一般为当前组织）
     * @param bizObjId 操作的业务对象编码（各个实体编码）
     * @param opKey 操作类型的标识key
     * @param opName 操作类型的多语言枚举值
     * @param des 日志操作描述（操作简单说明、解释等）
     */
    public static OpLogAppInfo buildLogInfo(IFormView formView, Long orgId, String bizObjId, String opKey, MultiLangEnumBridge opName, MultiLangEnumBridge des) {
        OpLogAppInfo opLogAppInfo = new OpLogAppInfo();
        //操作人ID
        opLogAppInfo.setUserID(RequestContext.get().getCurrUserId());
        //操作应用号
        String appNumber = formView.getFormShowParameter().getAppId();
        // Same lookup and single-space fallback as the first overload.
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }
        opLogAppInfo.setBizAppID(appId);
        //操作单据ID
        opLogAppInfo.setBizObjID(bizObjId);
        //操作组织
        opLogAppInfo.setOrgID(orgId);
        //操作时间
        Date opTime = new Date();
        opLogAppInfo.setOpTime(opTime);
        //客户端类型
        opLogAppInfo.setClientType(RequestContext.get().getClient());
        //客户端IP
        opLogAppInfo.setClientIP(RequestContext.get().getLoginIP());
        //操作类型
        opLogAppInfo.setOpName(opKey, opName);
        //操作详情
        opLogAppInfo.setOpDesc(des, new String[0]);
        return opLogAppInfo;
    }
}
