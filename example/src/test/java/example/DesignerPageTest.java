/*
 * Opens the designer page on stored layouts and checks the client actions it produces while the
 * user switches tabs, clicks the side bar, drops fields, previews, changes language and answers
 * dialogs. Every test starts from fresh data loaded from designer.sql. The helpers pick out of the
 * returned actions the control method calls, the shown forms, the tabs of the designer's open call
 * and the notification messages. Later Scripts.run calls in a test act on the page the earlier
 * ones left open.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mvc.SessionManager;

/**
 * The designer page (bos_proformdesigner): opening a layout and moving around it.
 */
@SuppressWarnings("unchecked")
class DesignerPageTest {
    private static final String OPEN = "open bos_proformdesigner {\"id\":\"FRM1\"}";

    @BeforeEach
    void load() {
        Scripts.fresh();
        Scripts.run("sql scripts/designer.sql");
    }

    /**
     * The invokeControlMethod actions calling this method, in the order they were sent.
     */
    private static List<Map<String, Object>> calls(List<Map<String, Object>> actions, String method) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> a : Scripts.of(actions, "invokeControlMethod")) {
            if (method.equals(a.get("method"))) {
                found.add(a);
            }
        }
        return found;
    }

    /**
     * The i-th argument of the first such call, or null when there was none.
     */
    private static Map<String, Object> arg(List<Map<String, Object>> actions, String method, int i) {
        List<Map<String, Object>> found = calls(actions, method);
        return found.isEmpty() ? null : (Map<String, Object>) ((List<Object>) found.get(0).get("args")).get(i);
    }

    /**
     * The first shown form with that form id, or null.
     */
    private static Map<String, Object> shown(List<Map<String, Object>> actions, String formId) {
        for (Map<String, Object> a : Scripts.of(actions, "showForm")) {
            if (formId.equals(a.get("formId"))) {
                return a;
            }
        }
        return null;
    }

    private static Map<String, Object> params(Map<String, Object> showForm) {
        return (Map<String, Object>) showForm.get("customParams");
    }

    /**
     * The designer's open call carries its tabs as the third argument, each with an id and its
     * data; the open call must be present.
     */
    private static Map<String, Object> tabData(List<Map<String, Object>> actions, String tabId) {
        List<Object> args = (List<Object>) calls(actions, "open").get(0).get("args");
        for (Map<String, Object> tab : (List<Map<String, Object>>) args.get(2)) {
            if (tabId.equals(tab.get("id"))) {
                return (Map<String, Object>) tab.get("data");
            }
        }
        return null;
    }

    private static Object layoutId(Map<String, Object> tabData) {
        return ((Map<String, Object>) tabData.get("formmeta")).get("Id");
    }

    /**
     * The menu options of the first designer bar sent, as text, for contains checks.
     */
    private static String menuIds(List<Map<String, Object>> actions) {
        return String.valueOf(arg(actions, "setProFormDesignerBar", 0).get("menuOptions"));
    }

    /**
     * The message of the first action of that type, or null when none came.
     */
    private static String message(List<Map<String, Object>> actions, String action) {
        List<Map<String, Object>> found = Scripts.of(actions, action);
        return found.isEmpty() ? null : (String) found.get(0).get("message");
    }

    @Test
    void billLayoutOpensFourTabsFromItsRows() {
        Scripts.sql("update t_meta_formdesign set fname = 'Order' where fid = 'FRM1'");
        List<Map<String, Object>> actions = Scripts.run(OPEN);
        // A bill layout opens four tabs; the list and mobile tabs carry the stored layouts LST1
        // and MOB1, and the list's field tree includes entry fields as entry.qty.
        assertEquals("LST1", layoutId(tabData(actions, "listmeta")));
        assertEquals("MOB1", layoutId(tabData(actions, "mobmeta")));
        assertTrue(tabData(actions, "moblistmeta") != null);
        assertEquals("Order", tabData(actions, "formmeta").get("caption"));
        assertTrue(String.valueOf(tabData(actions, "listmeta").get("entitytree")).contains("entry.qty"));
        Map<String, Object> bar = arg(actions, "setProFormDesignerBar", 0);
        assertTrue(((String) bar.get("helpLink")).contains("/layout?"));
        assertTrue(String.valueOf(bar.get("selectOptions")).contains("btnpclist"));
        // The window title is the stored name followed by (布局), and no error is raised.
        assertEquals("[Order(布局)]", String.valueOf(Scripts.of(actions, "executeClientCommand").get(0).get("args")));
        assertNull(message(actions, "showErrorNotification"));
    }

    @Test
    void menusAndTabsFollowTheModelType() {
        // The bill page is closed so the dynamic form opens on its own page.
        List<Map<String, Object>> bill = Scripts.run(OPEN, "close");
        assertFalse(menuIds(bill).contains("operation"));
        assertTrue(menuIds(bill).contains("{id=rulesetting_new"));
        List<Map<String, Object>> dyn = Scripts.run("open bos_proformdesigner {\"id\":\"DYN1\"}");
        // A dynamic form gets only its form tab, the operation menu and the designer help link,
        // and its title is its name alone.
        assertEquals(1, ((List<Object>) ((List<Object>) calls(dyn, "open").get(0).get("args")).get(2)).size());
        assertTrue(menuIds(dyn).contains("[{id=rulesetting_new, value=页面规则}, {id=businessrules_new"));
        assertTrue(menuIds(dyn).contains("operation"));
        assertTrue(((String) arg(dyn, "setProFormDesignerBar", 0).get("helpLink")).contains("/designer?"));
        assertEquals("[Demo dialog]", String.valueOf(Scripts.of(dyn, "executeClientCommand").get(0).get("args")));
    }

    @Test
    void otherDevelopersLayoutAndMissingIdAreRefused() {
        // A layout of another developer is refused with a notification; with no id, the
        // exception's message reaches the user through showErrMessage.
        List<Map<String, Object>> actions = Scripts.run("open bos_proformdesigner {\"id\":\"ISV1\"}", "close",
                "open bos_proformdesigner {}");
        assertTrue(message(actions, "showErrorNotification").startsWith("资源不属于当前开发商"));
        assertEquals("formId is empty", message(actions, "showErrMessage"));
    }

    @Test
    void sideBarShowsSubPagesOnceAndGoesBack() {
        // Side bar pages open inside the designer container and are told which tab, model type and
        // entity they serve.
        List<Map<String, Object>> actions = Scripts.run(OPEN, "bar operation", "bar pluginmanage");
        Map<String, Object> operation = shown(actions, "bos_devpn_busoperation");
        assertEquals("InContainer", operation.get("showType"));
        assertEquals("proformdesigner", operation.get("targetKey"));
        assertEquals("formmeta", params(operation).get("metaMenuId"));
        assertEquals("BillFormModel", params(operation).get("formModelType"));
        assertEquals("FRM1", params(operation).get("entityId"));
        assertTrue(shown(actions, "devpn_formplugin") != null);

        // Clicked again, an already shown page is not reopened but made visible by its page id;
        // baseinfo goes through an action, and mainpage switches back with an empty page id.
        actions = Scripts.run("bar operation", "bar baseinfo", "bar mainpage");
        assertTrue(Scripts.of(actions, "showForm").isEmpty());
        List<Map<String, Object>> switches = calls(actions, "setProformdesignerVisibleId");
        assertEquals(operation.get("pageId"), ((Map<String, Object>) ((List<Object>) switches.get(0).get("args")).get(0)).get("pageId"));
        assertEquals("{formId=devpn_baseinfo}", String.valueOf(Scripts.of(actions, "addAction").get(0).get("param")));
        assertEquals("[{pageId=, menuId=mainpage}]", String.valueOf(switches.get(1).get("args")));
    }

    @Test
    void ruleViewsSendTheRulesOfTheContent() {
        String content = "content {\"formmeta\":{\"formmeta\":{\"Items\":[{\"_Type_\":\"BillFormAp\",\"Id\":\"FRM1\",\"FormRules\":[{\"Id\":\"R1\"}]}]},"
                + "\"entitymeta\":{\"Items\":[{\"_Type_\":\"BillEntity\",\"Id\":\"ENT1\",\"BizRules\":[{\"Id\":\"B1\"}]},"
                + "{\"_Type_\":\"TextField\",\"Id\":\"F1\",\"Key\":\"billno\",\"Name\":\"No\",\"ParentId\":\"ENT1\"}]}}}";
        // Page rules of the form tab send serviceType 1 with the form layout's FormRules and the
        // keys and names of the entity's fields, without the entity item itself.
        List<Map<String, Object>> actions = Scripts.run(OPEN, content, "bar rulesetting_new");
        Map<String, Object> meta = arg(actions, "setDesignMeta", 0);
        assertEquals(1, meta.get("serviceType"));
        assertEquals("[{Id=R1}]", String.valueOf(meta.get("rules")));
        assertEquals("[{key=billno, name=No}]", String.valueOf(meta.get("fields")));

        // On the list tab, business rules send serviceType 2 with the entity's BizRules, and page
        // rules send serviceType 8.
        actions = Scripts.run("bartype listmeta", content, "bar businessrules_new");
        meta = arg(actions, "setDesignMeta", 0);
        assertEquals(2, meta.get("serviceType"));
        assertEquals("[{Id=B1}]", String.valueOf(meta.get("rules")));
        assertEquals(8, arg(Scripts.run("bar rulesetting_new"), "setDesignMeta", 0).get("serviceType"));
    }

    @Test
    void gotoEntityTakesTheLongestInheritPath() {
        List<Map<String, Object>> actions = Scripts.run(OPEN, "bar gotoentity", "close");
        assertEquals("ENT1", params(shown(actions, "bos_devpn_entityobjectdesigner")).get("id"));
        // The rows are inserted out of order, so the pick rests on the longest inherit path,
        // ENT1,E2,E3, not on insert order.
        Scripts.sql("insert into t_meta_formdesign (fid, fmasterid, finheritpath) values ('E1', 'ENT1', 'ENT1')",
                "insert into t_meta_formdesign (fid, fmasterid, finheritpath) values ('E3', 'ENT1', 'ENT1,E2,E3')",
                "insert into t_meta_formdesign (fid, fmasterid, finheritpath) values ('E2', 'ENT1', 'ENT1,E2')");
        actions = Scripts.run("bar gotoentity");
        assertEquals("E3", params(shown(actions, "bos_devpn_entityobjectdesigner")).get("id"));
    }

    @Test
    void layoutListReloadsOnAnotherLayoutAndClosesSubPages() {
        // The layout manager opens modal with the layout and entity ids, while the operation page
        // is still open.
        List<Map<String, Object>> actions = Scripts.run(OPEN, "bar operation", "layoutlist");
        Map<String, Object> manager = shown(actions, "bos_devpn_pagelayout");
        assertEquals("Modal", manager.get("showType"));
        assertEquals("FRM1", params(manager).get("formId"));
        assertEquals("ENT1", params(manager).get("entityId"));

        // Choosing FRM2 reloads the tabs: with no stored list layout FRM2 gets a new list holding
        // only its root item, and it has no mobile tab.
        actions = Scripts.run("return \"FRM2\"");
        assertEquals("FRM2", layoutId(tabData(actions, "formmeta")));
        Map<String, Object> list = (Map<String, Object>) tabData(actions, "listmeta").get("formmeta");
        assertEquals(1, ((List<Object>) list.get("Items")).size());
        assertNull(tabData(actions, "mobmeta"));
        // The sub pages were closed, so operation opens again, now with a page id ending in its
        // form id.
        String operationPage = (String) shown(Scripts.run("bar operation"), "bos_devpn_busoperation").get("pageId");
        assertTrue(operationPage.endsWith("bos_devpn_busoperation"));
        // Choosing the layout already open reloads nothing.
        assertTrue(calls(Scripts.run("layoutlist", "return \"FRM2\""), "open").isEmpty());
    }

    @Test
    void listLayoutSwitchesMenusSideBarAndMakesDroppedFieldsColumns() {
        Scripts.run(OPEN);
        // The list tab drops the batch edit menu and asks the client to call back reSetSideBar
        // before the side bar changes.
        List<Map<String, Object>> actions = Scripts.run("bartype listmeta");
        assertFalse(menuIds(actions).contains("batchedit"));
        assertEquals("reSetSideBar", Scripts.of(actions, "addClientCallBack").get(0).get("name"));
        actions = Scripts.run("clientcallback reSetSideBar",
                "drop {\"_Type_\":\"FieldAp\",\"Id\":\"N1\",\"Key\":\"qty\",\"FieldId\":\"F3\",\"ParentId\":\"LST1\"}");
        // After the callback the list's side bar has no toolbox, and the dropped entry field F3
        // comes back as a ListColumnAp bound to entry.qty, keeping the dropped Id.
        assertEquals("[[outline, entitytree]]", String.valueOf(calls(actions, "resetSideBar").get(0).get("args")));
        Map<String, Object> column = (Map<String, Object>) ((List<Object>) ((List<Object>) calls(actions, "createUIElement").get(0).get("args")).get(0)).get(0);
        assertEquals("ListColumnAp", column.get("_Type_"));
        assertEquals("entry.qty", column.get("ListFieldId"));
        assertEquals("N1", column.get("Id"));

        actions = Scripts.run("bartype formmeta", "clientcallback reSetSideBar",
                "drop {\"_Type_\":\"FieldAp\",\"Id\":\"N2\",\"Key\":\"qty\",\"FieldId\":\"F3\",\"ParentId\":\"FRM1\"}");
        // Back on the form tab the batch edit menu and the toolbox return, and a dropped field
        // stays a FieldAp.
        assertTrue(menuIds(actions).contains("batchedit"));
        assertEquals("[[toolbox, outline, entitytree]]", String.valueOf(calls(actions, "resetSideBar").get(0).get("args")));
        assertTrue(String.valueOf(calls(actions, "createUIElement").get(0).get("args")).contains("_Type_=FieldAp"));
    }

    @Test
    void fieldAddedToTheEntityElsewhereCanBeDroppedOnTheList() {
        Scripts.run(OPEN);
        // F9 is written into the stored entity under the main entity ENT1, with a higher version.
        Scripts.sql("update t_meta_entitydesign set fversion = 2, fdata = replace(fdata, '{\"_Type_\":\"EntryEntity\"', "
                + "'{\"_Type_\":\"DateField\",\"Id\":\"F9\",\"Key\":\"bizdate\",\"Name\":\"Date\",\"ParentId\":\"ENT1\"},"
                + "{\"_Type_\":\"EntryEntity\"') where fid = 'ENT1'");
        List<Map<String, Object>> actions = Scripts.run("bartype listmeta",
                "drop {\"_Type_\":\"FieldAp\",\"Id\":\"N1\",\"Key\":\"bizdate\",\"FieldId\":\"F9\",\"ParentId\":\"LST1\"}");
        // Switching tabs refreshes the entity tree first, and because F9's parent is the main
        // entity, its column binds to plain bizdate.
        assertTrue(String.valueOf(arg(actions, "refreshEntityData", 0).get("entitytree")).contains("bizdate"));
        assertTrue(String.valueOf(calls(actions, "createUIElement").get(0).get("args")).contains("ListFieldId=bizdate"));
    }

    @Test
    void mobileLayoutOpensInANewWindowOnlyWhenPermittedAndRelated() {
        // The mobile tab opens the form designer in a new window on that layout, with its number,
        // application and tab key.
        Map<String, Object> designer = shown(Scripts.run(OPEN, "bartype mobmeta", "close"), "ide_formdesigner");
        assertEquals("NewWindow", designer.get("showType"));
        assertEquals("FRM1", params(designer).get("id"));
        assertEquals("demo_bill", params(designer).get("number"));
        assertEquals("APP1", params(designer).get("bizappid"));
        assertEquals("mobmeta", params(designer).get("tabKey"));

        // Without the form's application relation the switch fails with a tip; without user
        // permissions a no-permission message is shown instead.
        Scripts.sql("delete from bos_devportal_unitrelform");
        List<Map<String, Object>> actions = Scripts.run("bartype moblistmeta");
        assertTrue(message(actions, "showTipNotification").startsWith("页面跳转失败"));
        Scripts.sql("delete from t_perm_userperm");
        assertEquals("没有权限，请添加权限后再试。", message(Scripts.run("bartype mobmeta"), "showMessage"));
    }

    /**
     * Checks the preview's caption and returns the form parameters it carries as JSON in
     * preformshow.
     */
    private static Map<String, Object> previewTarget(List<Map<String, Object>> actions) {
        Map<String, Object> preview = shown(actions, "devpn_formpreview");
        assertEquals("Demo bill", preview.get("caption"));
        return SerializationUtils.fromJsonString((String) params(preview).get("preformshow"), Map.class);
    }

    @Test
    void previewTargetsTheShownLayout() {
        assertEquals("demo_bill", previewTarget(Scripts.run(OPEN, "bar preview", "close")).get("formId"));
        // On the list tab the preview shows the list and names the bill form.
        Map<String, Object> list = previewTarget(Scripts.run("bartype listmeta", "bar preview", "close"));
        assertEquals("demo_bill", params(list).get("billFormId"));
        // The mobile layouts are edited in their own designer window, which previews them here.
        SessionManager.getCurrent().getCurrentView().getPageCache().put("metaMenuId", "mobmeta");
        Map<String, Object> mob = previewTarget(Scripts.run("bar preview", "close"));
        assertEquals("bos_mobilepreview", mob.get("formId"));
        // The mobile layout previews by its own number with _mob; the mobile list previews by the
        // bill number with MobileListModel.
        assertEquals("demo_bill_mob", params(mob).get("number"));
        SessionManager.getCurrent().getCurrentView().getPageCache().put("metaMenuId", "moblistmeta");
        Map<String, Object> mobList = previewTarget(Scripts.run("bar preview", "close"));
        assertEquals("demo_bill", params(mobList).get("number"));
        assertEquals("MobileListModel", params(mobList).get("modelType"));

        List<Map<String, Object>> dyn = Scripts.run("close", "open bos_proformdesigner {\"id\":\"DYN1\"}", "bartype listmeta", "bar preview");
        // A dynamic form has no list, so previewing the list tab only shows a tip.
        assertEquals("动态表单不存在列表，无法预览！", message(dyn, "showTipNotification"));
    }

    @Test
    void languageReopensInThatLanguageWithStoredInheritFlags() {
        Scripts.run(OPEN);
        // Marks the stored item of field F1 as inherited, with the name Bill no.
        Scripts.sql("update t_meta_formdesign set fdata = replace(fdata, '\"FieldId\":\"F1\"', '\"FieldId\":\"F1\",\"Inherit\":true,\"Name\":\"Bill no\"') where fid = 'FRM1'");
        // Setting Language reopens the layout in that language and passes the language to the
        // preview; the inherited item gets the name Bill number and keeps its Inherit flag.
        List<Map<String, Object>> actions = Scripts.run("propset Language {\"value\":\"en_US\"}");
        Map<String, Object> data = arg(actions, "open", 1);
        assertEquals("Demo bill (en)", data.get("caption"));
        String items = String.valueOf(((Map<String, Object>) data.get("formmeta")).get("Items"));
        assertTrue(items.contains("Name=Bill number") && items.contains("Inherit=true"));
        assertEquals("[en_US]", String.valueOf(calls(actions, "setPreviewLang").get(0).get("args")));

        // Back in zh_CN the stored names return, Bill no for the inherited item, with no English
        // text left.
        data = arg(Scripts.run("propset Language {\"value\":\"zh_CN\"}"), "open", 1);
        assertEquals("Demo bill", data.get("caption"));
        items = String.valueOf(((Map<String, Object>) data.get("formmeta")).get("Items"));
        assertTrue(items.contains("Name=Demo bill,") && items.contains("Name=Bill no,") && !items.contains("(en)"), items);
    }

    @Test
    void propertyClickOpensTheEditorAndRefreshesAChangedEntityFirst() {
        String prop = "prop FA1 Name formmeta {\"editor\":{\"formId\":\"bos_ed\"}}";
        // The property editor gets the entity id and the entity version the page holds, and the
        // value it returns is set on item FA1.
        List<Map<String, Object>> actions = Scripts.run(OPEN, prop, "return \"v\"");
        Map<String, Object> editor = params(shown(actions, "bos_ed"));
        assertEquals("ENT1", editor.get("designerEntityId"));
        assertEquals("1", editor.get("lastEntityVersion"));
        assertEquals("FA1", editor.get("itemId"));
        assertEquals("v", arg(actions, "setPropertyValue", 0).get("value"));

        // After the stored entity moves to version 7, the click refreshes the entity data and
        // hands the click back instead of opening the editor; the next click opens it with version
        // 7.
        Scripts.sql("update t_meta_entitydesign set fversion = 7 where fid = 'ENT1'");
        actions = Scripts.run(prop);
        assertEquals("formmeta", arg(actions, "refreshEntityData", 0).get("designerType"));
        assertEquals("{formId=bos_ed}", String.valueOf(arg(actions, "propertyClick", 0).get("data")));
        assertNull(shown(actions, "bos_ed"));
        assertEquals("7", params(shown(Scripts.run(prop, "close"), "bos_ed")).get("lastEntityVersion"));

        // On the list tab the editor is given the List trigger container, and the returned value
        // goes to the list item.
        actions = Scripts.run("bartype listmeta", "prop LST1 Name listmeta {\"editor\":{\"formId\":\"bos_ed\"}}", "return \"w\"");
        assertEquals("List", params(shown(actions, "bos_ed")).get("triggerContainer"));
        assertEquals("LST1", arg(actions, "setPropertyValue", 0).get("itemId"));
    }

    @Test
    void messageAnswersAndLibraryAddress() {
        // Creating an extension of another developer's page is refused, other Yes answers change
        // nothing, and the library address chosen in a dialog is kept in the session.
        List<Map<String, Object>> actions = Scripts.run(OPEN, "confirm createextendappandpage Yes", "confirm anything Yes",
                "closed setaddresscallback \"lib://x\"");
        assertTrue(message(actions, "showErrorNotification").startsWith("资源不属于当前开发商"));
        assertTrue(Scripts.of(actions, "setEnable").isEmpty());
        assertEquals("lib://x", SessionManager.getCurrent().get("libaddress"));
        // Answering No to any other message sends setEnable for the designer header.
        assertEquals("[designerheader]", String.valueOf(Scripts.of(Scripts.run("confirm anything No"), "setEnable").get(0).get("keys")));
        // With an extension number in the page cache, opening the extension reloads the designer
        // on it.
        SessionManager.getCurrent().getCurrentView().getPageCache().put("extNum", "FRM2");
        assertEquals("FRM2", layoutId(tabData(Scripts.run("confirm openeextendappandpage Yes"), "formmeta")));
    }
}
