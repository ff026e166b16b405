/*
 * Returns a new CreditLevelSerivceImpl on every call, typed as the CreditLevelSerivce interface so
 * callers depend only on that.
 */
package kd.fi.fircm.business.factory.credit;

import kd.fi.fircm.business.service.credit.CreditLevelSerivce;
import kd.fi.fircm.business.service.credit.CreditLevelSerivceImpl;

public class CreditLevelSerivceFactory {

    public static CreditLevelSerivce newInstance() {
        return new CreditLevelSerivceImpl();
    }
}
