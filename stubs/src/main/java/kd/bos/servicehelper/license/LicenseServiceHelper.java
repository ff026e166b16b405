// Stand-in for the host platform: the licence service. It holds no licence and always refuses.
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
    public static boolean checkGroupLicense(String appNumber) {
        return false;
    }
}
