/*
 * Runs the credit-file initialization against the host from seeded data. It saves one department,
 * two users in it and one default level. It then triggers the initialization action on the
 * credit-file tree list and answers its prompt. Last, it prints every credit file and modify log
 * that the action stored, reading referenced names through dotted fields. All seeding must be
 * saved before the list is opened, and the queries run only after the answer.
 */
package kd.fi.fircm.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Does the host's part for one job: an administrator initializes the credit files of all users
 * from the default credit level, and the example prints the files and logs it made.
 */
public class CreditFilesExample {

    public static void main(String[] args) {
        Host.reset();
        long admin = 1L;
        Host.login(admin, "admin", 0L);
        // The permission item code is passed as given, and the grant comes before the list opens.
        PermissionServiceHelper.grant(admin, "fircm_creditfile_treelist", "0K6+MBJG6TZL");

        // This is the only level and it is flagged default, so initialization has exactly one
        // level to use. Its default value of 80 lies inside its 60 to 100 range, and status C
        // keeps it inside filters that drop status D.
        DynamicObject level = BusinessDataServiceHelper.newDynamicObject("task_creditlevel");
        level.set("number", "B");
        level.set("name", "良好");
        level.set("minvalue", 60);
        level.set("maxvalue", 100);
        level.set("defaultlevel", true);
        level.set("defaultvalue", 80);
        level.set("status", "C");
        // save returns the generated department id, which both users take as the dpt of their job
        // entry.
        long dept = save(newObject("bos_org", "number", "D01", "name", "财务部"));
        save(user("U01", "张三", dept));
        save(user("U02", "李四", dept));
        save(level);

        Host.View list = Host.open("fircm_creditfile_treelist");
        // The action's last output is printed first, and then answered with true; the queries
        // below see the state after that answer.
        Host.invoke(list, "donothing_initialization");
        System.out.println(list.last());
        Host.answer(list, true);

        // Dotted names such as user.number read the referenced user, department and level within
        // the same query row.
        for (DynamicObject file : QueryServiceHelper.query("task_creditfiles", "user.number,dept.name,creditlevel.name,creditvalue", null)) {
            System.out.printf("file: %s %s %s %s%n", file.getString("user.number"), file.getString("dept.name"),
                    file.getString("creditlevel.name"), file.getBigDecimal("creditvalue"));
        }
        DynamicObjectCollection logs = QueryServiceHelper.query("task_creditmodifylog", "raiser.number,newlevel,changedscore,description", null);
        for (DynamicObject log : logs) {
            System.out.printf("log: %s %s %s %s%n", log.getString("raiser.number"), log.getString("newlevel"),
                    log.getBigDecimal("changedscore"), log.getString("description"));
        }
    }

    /**
     * Builds an enabled user with one job entry that points at the department id. The entry row is
     * created from the collection's own row type, so it fits the entity.
     */
    private static DynamicObject user(String number, String name, long dept) {
        DynamicObject user = newObject("bos_user", "number", number, "name", name, "enable", true);
        DynamicObject job = new DynamicObject(user.getDynamicObjectCollection("entryentity").getDynamicObjectType());
        job.set("dpt", dept);
        user.getDynamicObjectCollection("entryentity").add(job);
        return user;
    }

    private static DynamicObject newObject(String entity, Object... fieldsAndValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return obj;
    }

    /**
     * Saves a single object and returns its generated id, which is the first element of the
     * result, cast to Long.
     */
    private static long save(DynamicObject obj) {
        return (Long) SaveServiceHelper.save(new DynamicObject[]{obj})[0];
    }
}
