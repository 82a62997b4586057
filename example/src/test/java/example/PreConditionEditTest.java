/*
 * Drives the precondition editor in two ways and checks what it sends to the client. It is opened
 * directly with a context of entity items, and also from the designer's property panel. The tree
 * nodes come from invokeControlMethod, the expression text from setValue on textareafield, and
 * results from returnDataToParent. Helpers build the open steps from compact JSON, with single
 * quotes later turned into double quotes. plugin() reaches the live PreConditionEdit of the
 * current view, so checkConfig and getOutConfig can be called directly. Later run calls act on the
 * editor that earlier calls left open.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.designer.property.formruleactiontypes.PreConditionEdit;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/**
 * The precondition editor's jobs, run as the example hosts it. In q(...) JSON is written with ' for ".
 */
public class PreConditionEditTest {
    /**
     * Entity items: head fields billno, amount and memo, plus entry n holding qty and aux; the
     * tests expect memo and aux never to appear in a tree.
     */
    private static final String ENT = "[{'_Type_':'BillEntity','Id':'e','Key':'bill'},"
            + "{'_Type_':'TextField','Id':'f1','Key':'billno','ParentId':'e'},"
            + "{'_Type_':'DecimalField','Id':'f2','Key':'amount','ParentId':'e'},"
            + "{'_Type_':'MuliLangTextField','Id':'f3','Key':'memo','ParentId':'e'},"
            + "{'_Type_':'EntryEntity','Id':'n','Key':'entry','ParentId':'e'},"
            + "{'_Type_':'DecimalField','Id':'f4','Key':'qty','ParentId':'n'},"
            + "{'_Type_':'BasedataPropField','Id':'f5','Key':'aux','ParentId':'n'}]";
    private static final String DESIGNER = "open bos_proformdesigner {\"id\":\"FRM1\"}";
    /**
     * Opens the editor with no context list, so there are no fields to show.
     */
    private static final String NO_CONTEXT = "open bos_preconditionedit {\"metaType\":\"entitymeta\"}";

    @BeforeEach
    void fresh() {
        Scripts.fresh();
    }

    private static List<Map<String, Object>> run(String... lines) {
        return Scripts.run(lines);
    }

    private static String q(String line) {
        // Replaces every single quote, so a literal apostrophe cannot be written through this
        // helper.
        return line.replace('\'', '"');
    }

    private static String entityRule(String type, String more) {
        // The context is a two-element array: the entity items, then a list holding the trigger
        // item's type. The more part is spliced after metaType and must begin with a comma.
        return q("open bos_preconditionedit {'metaType':'entitymeta'" + more + ",'context':[" + ENT + ",[{'_Type_':'"
                + type + "'}]]}");
    }

    private static String container(String more) {
        // Container mode passes the items array directly as context; more is appended after it.
        return q("open bos_preconditionedit {'metaType':'entitymeta','InContainer':'1','context':" + ENT + more + "}");
    }

    /** A form rule clicked on the designer page; ctx: the context lists after the entity items. */
    private static String prop(String itemId, String ctx) {
        // Property step on the designer page. The first context list is left empty, and ctx
        // supplies the lists after it.
        return q("prop " + itemId + " PreCondition formmeta {'editor':{'formId':'bos_preconditionedit'},'context':[[],"
                + ctx + "]}");
    }

    private static String tree(List<Map<String, Object>> actions) {
        // Serialises the tree actions to JSON, so field keys can be matched with their quotes, for
        // example "entry.qty".
        return SerializationUtils.toJsonString(Scripts.of(actions, "invokeControlMethod"));
    }

    /** The expression texts sent, in order. */
    private static List<Object> texts(List<Map<String, Object>> actions) {
        List<Object> texts = new ArrayList<>();
        for (Map<String, Object> a : Scripts.of(actions, "setValue")) {
            // The key is compared without regard to case.
            if ("textareafield".equalsIgnoreCase((String) a.get("key"))) {
                texts.add(a.get("value"));
            }
        }
        return texts;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> returned(List<Map<String, Object>> actions) {
        List<Map<String, Object>> found = Scripts.of(actions, "returnDataToParent");
        // Returns null when nothing was returned, as after cancel or a refused OK; only the first
        // return is read.
        return found.isEmpty() ? null : (Map<String, Object>) found.get(0).get("data");
    }

    private static PreConditionEdit plugin() {
        FormView view = (FormView) SessionManager.getCurrent().getCurrentView();
        // Takes the view's first plugin to be the editor.
        return (PreConditionEdit) view.getPluginProxy().getPlugIns().get(0);
    }

    @Test
    void entityRuleShowsTreeByTypeAndListHidesFunctionAndNoContextTips() {
        // An entry-level trigger shows head fields and entry fields prefixed with entry.; memo and
        // aux are left out.
        String entry = tree(run(entityRule("EntryEntity", "")));
        assertTrue(entry.contains("\"billno\"") && entry.contains("\"entry.qty\""), entry);
        assertFalse(entry.contains("memo") || entry.contains("aux"), entry);
        // A head field trigger shows head fields only.
        String head = tree(run(entityRule("TextField", "")));
        assertTrue(head.contains("\"amount\"") && !head.contains("entry"), head);
        List<Map<String, Object>> list = run(entityRule("TextField", ",'triggerContainer':'List'"));
        // A trigger in the List container hides only the function button.
        assertEquals(Arrays.asList("btnfunction"), Scripts.of(list, "setVisible").get(0).get("keys"));
        List<Map<String, Object>> none = run(NO_CONTEXT);
        // Without a context, the editor shows a tip and adds no nodes.
        assertEquals("数据为空,请重试", Scripts.of(none, "showTipNotification").get(0).get("message"));
        assertFalse(tree(none).contains("addNode"));
    }

    @Test
    void operatorsBuildAtCursorWithBackspaceAndClear() {
        // Trace: a node appends its key plus a space; an operator appends itself plus a space; set
        // replaces the text; backspace removes the last token "< "; clr empties the text; a left
        // parenthesis gives "( ".
        List<Map<String, Object>> a = run(entityRule("TextField", ""), "node billno", "click greater",
                "set textareafield billno > 1", "click and", "node amount", "click less", "click backspace", "click clr",
                "click leftparentheses");
        assertEquals(Arrays.asList("billno ", "billno > ", "billno > 1", "billno > 1 and ", "billno > 1 and amount ",
                "billno > 1 and amount < ", "billno > 1 and amount ", "", "( "), texts(a));
        // The client reports its cursor moved to the start.
        FormulaEditHelper.setCursorIndex(SessionManager.getCurrent().getCurrentView(), "textareafield", 0);
        // With the cursor at 0, the inserted NOT lands before the existing "( ".
        assertEquals(Arrays.asList("NOT ( "), texts(run("click not")));
    }

    @Test
    void leafInsertsItsKeyAndParentNothingAndListRulesUseUnderscore() {
        // For list client rules, dots become underscores: entry.qty inserts entry_qty. The parent
        // nodes entry and bill insert nothing, so only two texts are sent.
        List<Map<String, Object>> a = run(entityRule("EntryEntity", ",'ruleFormId':'ide_listclientrules'"),
                "node entry.qty", "node entry", "node bill", "node billno");
        assertEquals(Arrays.asList("entry_qty ", "entry_qty billno "), texts(a));
    }

    @Test
    void functionPickerResultIsInsertedAndEmptyResultIgnored() {
        List<Map<String, Object>> a = run(entityRule("TextField", ""), "click btnfunction");
        // The second showForm opens the function picker; the first opened the editor itself.
        assertEquals("bos_funcsetting", Scripts.of(a, "showForm").get(1).get("formId"));
        // The returned function text is inserted with a trailing space; the empty return sends no
        // text, so only one value comes back.
        a = run("return \"SUM(qty)\"", "click btnfunction", "return \"\"");
        assertEquals(Arrays.asList("SUM(qty) "), texts(a));
    }

    @Test
    @SuppressWarnings("unchecked")
    void designerFormRuleShowsDesignerFieldsAndOkReturnsToIt() {
        run("sql scripts/designer.sql", DESIGNER);
        // Opened from FRM1's rule, the tree lists the designer's fields, including entry fields,
        // but not remark.
        String tree = tree(run(prop("FRM1", "[{'_Type_':'BillEntity'}]")));
        assertTrue(tree.contains("\"amount\"") && tree.contains("\"entry.qty\"") && !tree.contains("remark"), tree);
        // The runs of spaces in the typed text collapse to "entry.qty > 1" in the result.
        List<Map<String, Object>> a = run("node entry.qty", "set textareafield entry.qty  >    1",
                "set ConditionDescript big", "click btnok");
        Map<String, Object> sent = null;
        // The rule object is the value inside the first argument of the last setPropertyValue
        // call.
        for (Map<String, Object> m : Scripts.of(a, "invokeControlMethod")) {
            if ("setPropertyValue".equals(m.get("method"))) {
                sent = (Map<String, Object>) ((Map<String, Object>) ((List<?>) m.get("args")).get(0)).get("value");
            }
        }
        assertEquals("PreCondition", sent.get("_Type_"));
        assertEquals("big", sent.get("RuleDescription"));
        assertEquals("entry.qty > 1", sent.get("RuleCondition"));
        // The rule gets an Id, and the editor closes exactly once.
        assertTrue(sent.get("Id") != null && Scripts.of(a, "close").size() == 1);
    }

    @Test
    void ruleOpenedWithValueShowsItAndOkDropsLineFeeds() {
        List<Map<String, Object>> a = run(entityRule("TextField",
                ",'value':{'RuleDescription':'Old','RuleCondition':'amount  >\\n   5'}"), "click btnok");
        // The first setValue fills the description from the passed value.
        assertEquals("Old", Scripts.of(a, "setValue").get(0).get("value"));
        assertEquals("amount > 5", returned(a).get("RuleCondition"));
        assertEquals("Old", returned(a).get("RuleDescription"));
        String first = (String) returned(a).get("Id");
        // A new rule gets an Id different from the earlier one.
        a = run(entityRule("TextField", ""), "node amount", "set ConditionDescript d", "click btnok");
        assertFalse(first.equals(returned(a).get("Id")));
    }

    @Test
    void cancelCloses() {
        // Cancel closes the editor without returning data.
        List<Map<String, Object>> a = run(entityRule("TextField", ""), "node billno", "click btncancel");
        assertEquals(1, Scripts.of(a, "close").size());
        assertNull(returned(a));
    }

    @Test
    void okTipsForEmptyExpressionMissingDescriptionAndNoTree() {
        // Trace: OK with no description gives the description tip; OK with a blank expression
        // gives the expression tip; opening with no context gives the empty-data tip; OK there
        // gives the add-fields-first tip.
        List<Map<String, Object>> a = run(entityRule("TextField", ""), "node billno", "click btnok",
                "set ConditionDescript d", "set textareafield  ", "click btnok",
                NO_CONTEXT, "set ConditionDescript d",
                "set textareafield a > 1", "click btnok");
        List<Object> tips = new ArrayList<>();
        for (Map<String, Object> m : Scripts.of(a, "showTipNotification")) {
            tips.add(m.get("message"));
        }
        assertEquals(Arrays.asList("条件描述不能为空", "表达式不能为空", "数据为空,请重试", "请先添加字段"), tips);
        assertNull(returned(a));
    }

    @Test
    void containerChecksExpressionOnCloseAndForTheRuleContainer() {
        // Here the value is itself a JSON string: each \' becomes \" after q, so it decodes to an
        // object with Expression "amount > 2". The unbalanced parenthesis typed next makes the
        // expression invalid.
        List<Map<String, Object>> a = run(container(",'value':'{\\'Expression\\':\\'amount > 2\\'}'"),
                "set textareafield amount > (1");
        assertEquals("amount > 2", texts(a).get(0));
        assertFalse(plugin().checkConfig());
        // Closing with an invalid expression shows a tip that carries an error detail and returns
        // nothing.
        a = run("close");
        String tip = (String) Scripts.of(a, "showTipNotification").get(0).get("message");
        assertTrue(tip.startsWith("表达式有误:") && tip.length() > 6, tip);
        assertNull(returned(a));
        // An empty expression in container mode is also refused.
        run(container(""));
        assertFalse(plugin().checkConfig());
        a = run("close");
        assertTrue(((String) Scripts.of(a, "showTipNotification").get(0).get("message")).startsWith("表达式有误:"));
        assertNull(returned(a));
        // An entry field compared with a function call passes, the config is JSON with an
        // Expression key, and close returns it.
        run(container(""), "set textareafield entry.qty > SUM(amount)");
        assertTrue(plugin().checkConfig());
        assertEquals("{\"Expression\":\"entry.qty > SUM(amount)\"}", plugin().getOutConfig());
        assertEquals("entry.qty > SUM(amount)", returned(run("close")).get("Expression"));
    }

    @Test
    void designerScopeFollowsSelectedControl() {
        // The designer content holds a head field, an entry shown both as a grid and as a card
        // with a row, and a sub entry under the entry.
        run("sql scripts/designer.sql", DESIGNER,
                q("content {'formmeta':{'entitymeta':{'Items':[{'_Type_':'BillEntity','Id':'ENT1','Key':'bill'},"
                + "{'_Type_':'TextField','Id':'F1','Key':'billno','ParentId':'ENT1'},"
                + "{'_Type_':'EntryEntity','Id':'EN1','Key':'entry','ParentId':'ENT1'},"
                + "{'_Type_':'DecimalField','Id':'F3','Key':'qty','ParentId':'EN1'},"
                + "{'_Type_':'SubEntryEntity','Id':'SE1','Key':'sub','ParentId':'EN1'},"
                + "{'_Type_':'TextField','Id':'F5','Key':'sq','ParentId':'SE1'}]},"
                + "'formmeta':{'Items':[{'_Type_':'BillFormAp','Id':'FRM1','Key':'bill'},"
                + "{'_Type_':'FieldAp','Id':'FA1','Key':'billno','FieldId':'F1','ParentId':'FRM1'},"
                + "{'_Type_':'EntryAp','Id':'EA1','Key':'entryap','EntryId':'EN1','ParentId':'FRM1'},"
                + "{'_Type_':'CardEntryAp','Id':'CE1','Key':'card','EntryId':'EN1','ParentId':'FRM1'},"
                + "{'_Type_':'CardEntryRowAp','Id':'CR1','Key':'row','ParentId':'CE1'},"
                + "{'_Type_':'FieldAp','Id':'FA3','Key':'qty','FieldId':'F3','ParentId':'CR1'}]}}}"));
        // The scope follows the selected item: the head field sees head fields only; the grid sees
        // head and entry fields but not the sub entry field sq; the card row sees entry fields
        // only. Each editor is closed before the next opens.
        String head = tree(run(prop("FA1", "[{'_Type_':'BillEntity'}],[{'_Type_':'FieldAp'}]"), "close"));
        assertTrue(head.contains("\"billno\"") && !head.contains("qty"), head);
        String entry = tree(run(prop("EA1", "[{'_Type_':'EntryEntity'}],[{'_Type_':'EntryAp'}]"), "close"));
        assertTrue(entry.contains("\"billno\"") && entry.contains("\"entry.qty\"") && !entry.contains("sq"), entry);
        String row = tree(run(prop("CR1", "[{'_Type_':'EntryEntity'}],[{'_Type_':'CardEntryRowAp'}]"), "close"));
        assertTrue(row.contains("\"entry.qty\"") && !row.contains("billno"), row);
    }
}
