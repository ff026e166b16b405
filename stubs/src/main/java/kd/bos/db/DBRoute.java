// Stand-in for the host platform: a database route. Every route leads to the one H2 database.
package kd.bos.db;

public class DBRoute {
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
