// Stand-in of the platform: the route naming a database.
package kd.bos.db;

public final class DBRoute {
    public static final DBRoute meta = new DBRoute();
}
