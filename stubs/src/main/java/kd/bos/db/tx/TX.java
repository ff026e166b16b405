// Stand-in for the host platform: begins transactions.
package kd.bos.db.tx;

public class TX {
    /**
     * Joins an open transaction here; the platform starts a separate one.
     */
    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }
}
