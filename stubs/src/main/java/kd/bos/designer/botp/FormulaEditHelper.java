// Stand-in of the platform: edits a formula text field at its cursor, which is kept for the page.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {
    private static final String CURSOR = "formula.cursor.";

    /**
     * Inserts the text at the cursor, set apart by spaces, and moves the cursor past it.
     */
    public static void insertExpression(IFormView view, String operationKey, String fieldKey, String text) {
        String value = getText(view, fieldKey);
        int cursor = getCursorIndex(view, fieldKey, value);
        String before = value.substring(0, cursor);
        String inserted = (before.isEmpty() || before.endsWith(" ") ? "" : " ") + text + " ";
        view.getModel().setValue(fieldKey, before + inserted + value.substring(cursor));
        setCursorIndex(view, fieldKey, cursor + inserted.length());
    }

    /**
     * Deletes the character before the cursor, and the spaces just before that.
     */
    public static void backSpaceExpression(IFormView view, String operationKey, String fieldKey) {
        String value = getText(view, fieldKey);
        int cursor = getCursorIndex(view, fieldKey, value);
        int start = cursor;
        while (start > 0 && value.charAt(start - 1) == ' ') {
            start--;
        }
        if (start > 0) {
            start--;
        }
        view.getModel().setValue(fieldKey, value.substring(0, start) + value.substring(cursor));
        setCursorIndex(view, fieldKey, start);
    }

    public static void setCursorIndex(IFormView view, String fieldKey, int index) {
        view.getPageCache().put(CURSOR + fieldKey.toLowerCase(), String.valueOf(index));
    }

    /**
     * The cached cursor, or the end of the text when the text was typed since.
     */
    private static int getCursorIndex(IFormView view, String fieldKey, String value) {
        String cursor = view.getPageCache().get(CURSOR + fieldKey.toLowerCase());
        int index = cursor == null ? value.length() : Integer.parseInt(cursor);
        return index > value.length() ? value.length() : index;
    }

    private static String getText(IFormView view, String fieldKey) {
        Object value = view.getModel().getValue(fieldKey);
        return value == null ? "" : value.toString();
    }
}
