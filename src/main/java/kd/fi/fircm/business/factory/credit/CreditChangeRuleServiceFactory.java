/*
 * Hands out a new CreditChangeRuleService on every call; the service holds no fields, so instances
 * are interchangeable.
 */
package kd.fi.fircm.business.factory.credit;

import kd.fi.fircm.business.service.credit.CreditChangeRuleService;

public class CreditChangeRuleServiceFactory {

    public static CreditChangeRuleService newInstance() {
        return new CreditChangeRuleService();
    }
}
