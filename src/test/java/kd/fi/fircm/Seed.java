/*
 * Builds and saves test rows through the same ORM helpers that production code uses. Levels,
 * credit files and logs are saved with status C and enable 1, so the services' status and enable
 * filters find them. Each helper returns the saved id, and later helpers take those ids as
 * references. An org must therefore exist before the users and files that point to it.
 */
package kd.fi.fircm;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Test data saved through the ORM, as the host's users would have entered it.
 */
public final class Seed {
    private Seed() {
    }

    /** Opens a gated form behind its licence check: built, then the events after preOpenForm. */
    public static Host.View behindGate(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return behindGate(parameter);
    }

    public static Host.View behindGate(FormShowParameter parameter) {
        Host.View view = Host.build(parameter, null);
        Host.bind(view);
        return view;
    }

    /**
     * Saves one object and returns its generated id, which is the first element of the result,
     * cast to Long.
     */
    public static long save(DynamicObject obj) {
        return (Long) SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }

    /**
     * Arguments alternate field name and value. An odd count fails on the missing value, and a
     * name that is not a String fails the cast.
     */
    public static DynamicObject object(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return obj;
    }

    /**
     * The level is saved live and enabled, covering min to max. Its default value is the score a
     * level rule lifts a file to.
     */
    public static long level(String number, String name, int min, int max, boolean isDefault, int defaultValue) {
        return save(object("task_creditlevel", "number", number, "name", name, "minvalue", min, "maxvalue", max,
                "defaultlevel", isDefault, "defaultvalue", defaultValue, "status", "C", "enable", "1"));
    }

    public static long org(String number, Long company) {
        // The org is saved once to obtain its id, then reloaded and saved again, because masterid
        // must point to that id. A top-level org's company must point to it as well.
        long id = save(object("bos_org", "number", number, "name", number, "company", company));
        DynamicObject org = BusinessDataServiceHelper.loadSingle(id, "bos_org");
        org.set("masterid", id);
        // A null company makes the org its own company, which is how the bonus test builds its
        // single org.
        if (company == null) {
            org.set("company", id);
        }
        SaveServiceHelper.save(new DynamicObject[]{org});
        return id;
    }

    /** A user with a main department and, optionally, a part-time one. */
    public static long user(String number, boolean enable, long mainDept, Long partTimeDept) {
        DynamicObject user = object("bos_user", "number", number, "name", "name-" + number, "enable", enable);
        // The main department row is added first. A part-time row, when given, reuses the same row
        // type and is flagged ispartjob.
        DynamicObject main = new DynamicObject(user.getDynamicObjectCollection("entryentity").getDynamicObjectType());
        main.set("dpt", mainDept);
        user.getDynamicObjectCollection("entryentity").add(main);
        if (partTimeDept != null) {
            DynamicObject part = new DynamicObject(main.getDynamicObjectType());
            part.set("dpt", partTimeDept);
            part.set("ispartjob", true);
            user.getDynamicObjectCollection("entryentity").add(part);
        }
        return save(user);
    }

    /**
     * Takes ids only. score becomes creditvalue, which is the base that bonuses are added to.
     */
    public static long creditFile(long user, long dept, long company, long level, int score) {
        return save(object("task_creditfiles", "user", user, "dept", dept, "company", company, "creditlevel", level,
                "creditvalue", score, "status", "C", "enable", "1"));
    }

    /**
     * Each log records a change of one point. type and source decide which meetsRule check the log
     * falls under, and date puts it inside or outside a rule's window.
     */
    public static long log(long user, String type, String source, Date date) {
        return save(object("task_creditmodifylog", "raiser", user, "modifytype", type, "modifysource", source,
                "modifydate", date, "changedscore", BigDecimal.ONE, "status", "C", "enable", "1"));
    }
}
