/*
 * Checks the credit change log list. Opening it outside Seed.behindGate is refused, a user's logs
 * are listed, the bill behind a log opens read-only, and the filter defaults depend on the custom
 * parameters the list is opened with. setUp seeds four logs: one tied to a sample bill, one
 * carrying the bill id EAS-9, one saved with status D, and one for a second user. The open helper
 * builds the list parameter, and the two static helpers at the end read rows and filter columns
 * back from the view.
 */
package kd.fi.fircm.formplugin.operationmonitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fircm.Seed;

class CreditModifyLogListPluginTest {
    /**
     * u1 raises three of the four logs seeded below; bill is the primary key of the sample bill.
     */
    private long u1;
    private long bill;

    @BeforeEach
    void setUp() {
        Host.reset();
        long org = Seed.org("C01", null);
        u1 = Seed.user("U1", true, org, null);
        long u2 = Seed.user("U2", true, org, null);
        bill = Seed.save(Seed.object("bos_samplebill", "billno", "BX-001", "applier", u1));
        long log = Seed.log(u1, "1", "2", new Date());
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(log, "task_creditmodifylog");
        // Points the stored log at the sample bill by its key as text. The entity name keeps a
        // trailing space, and the test still expects the bill to open from it.
        stored.set("billid", String.valueOf(bill));
        stored.set("billentity", "bos_samplebill ");
        stored.set("billno", "BX-001");
        SaveServiceHelper.save(new DynamicObject[]{stored});
        Seed.save(Seed.object("task_creditmodifylog", "raiser", u1, "billid", "EAS-9", "billentity", "x", "status", "C"));
        Seed.save(Seed.object("task_creditmodifylog", "raiser", u1, "status", "D"));
        Seed.log(u2, "1", "2", new Date());
    }

    /**
     * Builds a bos_list parameter showing task_creditmodifylog with the given custom parameters,
     * which is how the entry points below differ, and opens it through Seed.behindGate.
     */
    private Host.View open(Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("task_creditmodifylog");
        parameter.setCustomParams(params);
        return Seed.behindGate(parameter);
    }

    @Test
    void openingIsRefusedByTheLicenceCheck() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("task_creditmodifylog");
        assertNotNull(Host.open(parameter).refusal);
    }

    @Test
    void theUsersLiveLogsAreListedAndTheBillOpensReadOnlyWithoutItsMenu() {
        // usernumber is passed as a list. U1 raises three logs, but only two rows are expected, so
        // one of them is left out of the list.
        Host.View view = open(Collections.singletonMap("usernumber", Collections.singletonList("U1")));
        assertEquals(2, view.rows("billlistap").size());
        Host.selectRows(view, "billlistap", 0, 1);
        // With rows 0 and 1 selected, the bill number link on row 0 opens the sample bill as a
        // child view in VIEW status, with its tbmain toolbar hidden.
        Host.clickLink(view, "billlistap", "billno", 0);
        Host.View opened = view.child();
        assertEquals(OperationStatus.VIEW, ((BillShowParameter) opened.parameter).getStatus());
        assertEquals("BX-001", opened.getModel().getValue("billno"));
        assertTrue(opened.hidden.contains("tbmain"));

        // Row 1 is the log carrying EAS-9, and its link gives a message instead of opening a bill.
        Host.clickLink(view, "billlistap", "billno", 1);
        assertEquals("message: 暂不支持查看异构系统单据。", view.last());
        // An empty selection gives one message, and a selection that leaves out the clicked row 0
        // gives another.
        Host.selectRows(view, "billlistap");
        Host.clickLink(view, "billlistap", "billno", 0);
        assertEquals("message: 请选择日志。", view.last());
        Host.selectRows(view, "billlistap", 1);
        Host.clickLink(view, "billlistap", "billno", 0);
        assertEquals("message: 未选择日志。", view.last());
    }

    @Test
    void filterDefaultsFollowTheEntryItWasOpenedFrom() {
        // Adds a second U1 log with "2","3". With types 2 and 4 and sources 2, 3 and 4, only a row
        // of type 2 is expected; with types 1 and 3 and source 2, only a row of type 1.
        Seed.log(u1, "2", "3", new Date());
        Map<String, Object> link = new java.util.HashMap<>();
        link.put("Creditfiles", "creditfilesList_link");
        link.put("usernumber", "U1");
        link.put("modifytype", Arrays.asList("2", "4"));
        link.put("modifysource", Arrays.asList("2", "3", "4"));
        Host.View view = open(link);
        assertEquals(Collections.singletonList("2"), types(view));
        assertEquals(Collections.singletonList("U1"), column(view, "fast", "raiser.number").getDefaultValues());
        link.put("modifytype", Arrays.asList("1", "3"));
        link.put("modifysource", Collections.singletonList("2"));
        assertEquals(Collections.singletonList("1"), types(open(link)));

        // Opened as creditfileslist_btn, the type and source lists are expected to have no effect:
        // three U1 rows show, and the common modifytype filter has no default.
        link.put("Creditfiles", "creditfileslist_btn");
        view = open(link);
        assertEquals(3, view.rows("billlistap").size());
        assertTrue(column(view, "common", "modifytype").getDefaultValues().isEmpty());

        // fromEasVoucher with a username list also expects the same three rows.
        link.put("Creditfiles", "fromEasVoucher");
        link.put("username", Collections.singletonList("name-U1"));
        assertEquals(3, open(link).rows("billlistap").size());
    }

    /**
     * Reads the modifytype of each listed row, in list order.
     */
    private static List<String> types(Host.View view) {
        return view.rows("billlistap").stream().map(row -> row.getString("modifytype")).collect(Collectors.toList());
    }

    /**
     * Finds the first filter column of the given kind for a field. Optional.get throws
     * NoSuchElementException when no column matches, which fails the test.
     */
    private static FilterColumn column(Host.View view, String kind, String field) {
        return view.columns(kind).stream().filter(c -> c.getFieldName().equals(field)).findFirst().get();
    }
}
