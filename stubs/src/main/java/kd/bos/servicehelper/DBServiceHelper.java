// Stand-in of the platform: id generation.
package kd.bos.servicehelper;

import kd.bos.db.DB;

public class DBServiceHelper {
    /** A new id from the global sequence. */
    public static String genStringId() {
        return String.valueOf(DB.genGlobalLongId());
    }
}
