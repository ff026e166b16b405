/*
 * Checks CreditLevelSerivceImpl, obtained through its factory, against saved level rows. It covers
 * the score range with and without levels, which level holds scores on and between boundaries, and
 * which level is the default.
 */
package kd.fi.fircm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.fi.fircm.business.factory.credit.CreditLevelSerivceFactory;
import kd.fi.fircm.business.service.credit.CreditLevelSerivce;

class CreditServicesTest {
    private final CreditLevelSerivce service = CreditLevelSerivceFactory.newInstance();

    @BeforeEach
    void setUp() {
        Host.reset();
    }

    @Test
    void rangeIsZeroToHundredWithoutLevelsElseTheLiveLevelsBounds() {
        // With no rows at all, the range falls back to 0 and 100.
        assertEquals(0, service.getCreditScoreRange().get("min"));
        assertEquals(100, service.getCreditScoreRange().get("max"));
        Seed.level("A", "优", 80, 120, false, 90);
        Seed.level("B", "良", 20, 80, true, 60);
        // Counting the 0–500 row marked D would widen both ends; the expected 20 and 120 show that
        // it is left out.
        Seed.save(Seed.object("task_creditlevel", "number", "X", "minvalue", 0, "maxvalue", 500, "status", "D"));
        assertEquals(20, service.getCreditScoreRange().get("min"));
        assertEquals(120, service.getCreditScoreRange().get("max"));
    }

    @Test
    void aScoreOnABoundaryBelongsToTheLevelAboveExceptAtTheTop() {
        Seed.level("A", "优", 80, 100, false, 90);
        Seed.level("B", "良", 60, 80, true, 70);
        // 80 is both B's top and A's bottom, and it goes to A. 100 is A's top and still counts,
        // because A is the highest level. 59 lies below every level.
        assertEquals("A", service.getCreditLevel(new BigDecimal(80)).getString("number"));
        assertEquals("B", service.getCreditLevel(new BigDecimal("79.5")).getString("number"));
        assertEquals("A", service.getCreditLevel(new BigDecimal(100)).getString("number"));
        assertNull(service.getCreditLevel(new BigDecimal(59)));
        // B is the only level flagged default.
        assertEquals("良", service.getDefaultLevel().getString("name"));
    }
}
