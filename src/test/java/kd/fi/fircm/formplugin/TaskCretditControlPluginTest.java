/*
 * Exercises the task credit control. It reads the userid custom parameter, shows that user's level
 * name and score in a label, and opens the user's credit file read-only when the label is clicked.
 * A user without a credit file gets an empty label, and the click produces a message naming the
 * requested id. setUp seeds one user whose file scores 62 at level B.
 */
package kd.fi.fircm.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.host.Host;
import kd.fi.fircm.Seed;

class TaskCretditControlPluginTest {
    private long user;
    private long file;

    @BeforeEach
    void setUp() {
        Host.reset();
        long org = Seed.org("C01", null);
        user = Seed.user("U1", true, org, null);
        file = Seed.creditFile(user, org, org, Seed.level("B", "良", 0, 100, true, 60), 62);
    }

    /**
     * Opens the control with userid as its only custom parameter; it is typed Object so a test can
     * pass any id.
     */
    private static Host.View open(Object userId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fircm_taskcredit");
        parameter.setCustomParam("userid", userId);
        return Host.open(parameter);
    }

    @Test
    void theLabelShowsTheUsersLevelAndScoreAndOpensTheCreditFile() {
        Host.View view = open(user);
        // The score is formatted with one decimal, so 62 shows as "62.0分" after the level name.
        assertEquals("良 62.0分", view.<Label>getControl("txttasklevel").getText());
        Host.click(view, "txttasklevel");
        BillShowParameter shown = (BillShowParameter) view.child().parameter;
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        // The credit file opens in VIEW status with its own id as the primary key and the stored
        // value 62.
        assertEquals(String.valueOf(file), shown.getPkId());
        assertEquals(62, ((BigDecimal) view.child().getModel().getValue("creditvalue")).intValue());
    }

    @Test
    void aUserWithoutCreditFileGetsAMessage() {
        // Id 99 has no credit file, so the label text stays null.
        Host.View view = open(99L);
        assertNull(view.<Label>getControl("txttasklevel").getText());
        Host.click(view, "txttasklevel");
        // The message repeats the requested id 99, and no child form opens.
        assertEquals("message: 未查询到编号 99 的信用档案。", view.last());
        assertTrue(view.children.isEmpty());
    }
}
