/*
 * Cancels a form's opening with a localized message when the group license check for fircm fails;
 * otherwise the event is left as it was.
 */
package kd.fi.fircm.task.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 信用管理应用的许可校验
 */
public class FircmLicenseUtil {

    public static void checkGroupLicense(PreOpenFormEventArgs e) {
        if (!LicenseServiceHelper.checkGroupLicense("fircm")) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("没有信用管理应用的许可，请联系管理员。", "FircmLicenseUtil_0",
                    "fi-fircm-common"));
        }
    }
}
