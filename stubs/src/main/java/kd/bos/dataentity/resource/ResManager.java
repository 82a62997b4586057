// Stand-in of the platform: texts of the resource files.
package kd.bos.dataentity.resource;

public class ResManager {
    /** The text itself, formatted with the args when any. */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
