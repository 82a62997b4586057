/*
 * Drives the form designer page through scripted steps and checks both the notifications it sends
 * back and the rows it writes to the meta database. A typical run loads the SQL fixture, opens the
 * designer on FRM1, sends layout content, and then triggers a save. Each test starts from
 * Scripts.fresh. Steps in later Scripts.run calls act on the page an earlier call left open,
 * unless a close step ends it. The two system properties that refuse a save are cleared after
 * every test.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Saving a layout in the designer page. */
class DesignerSaveTest {
    /**
     * Fixture script step that seeds the designer tables used by every test here.
     */
    private static final String SQL = "sql scripts/designer.sql";
    private static final String OPEN = "open bos_proformdesigner {\"id\":\"FRM1\"}";

    @BeforeEach
    void fresh() {
        // A fresh start per test keeps row counts such as t_log_app measured from the fixture
        // alone.
        Scripts.fresh();
    }

    @AfterEach
    void clear() {
        // The production test clears kd.productEnv itself, but only if its assertions before that
        // point pass; clearing here keeps a refused state from reaching later tests.
        System.clearProperty("kd.productEnv");
        System.clearProperty("kd.deploying");
    }

    private static String one(String sql) {
        // Takes the first column of the first row as a string, or null when no row comes back;
        // counts therefore compare as strings like "1".
        return DB.query(DBRoute.meta, sql, new Object[0], rs -> rs.next() ? rs.getString(1) : null);
    }

    private static String rename(String name) {
        // Sends the bill form item FRM1 under a new Name plus field FA1 with key billno; the name
        // is spliced in raw, so it must not contain a double quote.
        return "content {\"formmeta\":{\"formmeta\":{\"Items\":[{\"_Type_\":\"BillFormAp\",\"Id\":\"FRM1\",\"Key\":\"demo_bill\","
                + "\"Name\":\"" + name + "\"},{\"_Type_\":\"FieldAp\",\"Id\":\"FA1\",\"Key\":\"billno\"}]}}}";
    }

    private static String messages(List<Map<String, Object>> actions, String kind) {
        // Joins the matching actions into one string, so message text can be searched with
        // contains.
        return Scripts.of(actions, kind).toString();
    }

    @Test
    void saveButtonStoresTheLayoutAndWritesTheLogs() {
        // One save should write exactly one application log row for demo_bill and one meta log row
        // for FRM1.
        List<Map<String, Object>> actions = Scripts.run(SQL, OPEN, rename("Renamed"), "click save");
        assertTrue(messages(actions, "showSuccessNotification").contains("保存成功"));
        assertTrue(Scripts.of(actions, "showTipNotification").isEmpty());
        assertEquals("1", one("select count(*) from t_log_app where fbizobjid = 'demo_bill'"));
        assertEquals("1", one("select count(*) from t_meta_log where fformid = 'FRM1'"));
        // Closing and reopening reloads the stored layout, so Name=Renamed shows the rename was
        // stored, not only held by the page.
        assertTrue(Scripts.run("close", OPEN).toString().contains("Name=Renamed"));
    }

    @Test
    void ctrlSBarAndTypeSwitchSaveAgainAndAgainInOnePage() {
        Scripts.run(SQL, OPEN);
        // 83 is the key code of S, so the first step is Ctrl+S; each step also becomes the new
        // name, so the stored fname shows which of the three saves wrote it.
        for (String save : new String[]{"key ctrl 83", "bar save", "bartype save"}) {
            // The page stays open across iterations, so this checks repeated saves in one page,
            // each giving exactly one success.
            List<Map<String, Object>> actions = Scripts.run(rename(save), save);
            assertEquals(1, Scripts.of(actions, "showSuccessNotification").size(), save);
            assertEquals(save, one("select fname from t_meta_formdesign where fid = 'FRM1'"));
        }
    }

    @Test
    void productionAndDeployingRefuseTheSave() {
        // Set before the page opens: the save key comes back hidden and the click is refused with
        // an error.
        System.setProperty("kd.productEnv", "true");
        List<Map<String, Object>> actions = Scripts.run(SQL, OPEN, rename("X"), "click save");
        assertTrue(actions.toString().contains("visible=false, keys=[save]"));
        assertTrue(messages(actions, "showErrorNotification").contains("生产环境暂不允许编辑元数据"));
        System.clearProperty("kd.productEnv");
        // The same open page is reused with the deploying flag instead, which gives a different
        // refusal.
        System.setProperty("kd.deploying", "true");
        actions = Scripts.run(rename("X"), "click save");
        assertTrue(messages(actions, "showErrorNotification").contains("平台正在进行系统升级"));
        // Neither refused save renamed the form or wrote a log row.
        assertEquals("Demo bill", one("select fname from t_meta_formdesign where fid = 'FRM1'"));
        assertEquals("0", one("select count(*) from t_log_app"));
    }

    private static List<Map<String, Object>> saveAfter(String update) {
        // Opens a fresh page, then changes the stored row behind it before saving, so the save
        // sees a row that changed after the page loaded.
        Scripts.fresh();
        Scripts.run(SQL, OPEN);
        Scripts.sql(update);
        return Scripts.run(rename("X"), "click save");
    }

    @Test
    void anotherUsersSaveFrom5000msLaterOrANewMergeVersionIsAConflict() {
        // Template filling the time of day and the modifier id.
        String set = "update t_meta_formdesign set fmodifydate = timestamp '2026-01-01 %s', fmodifierid = '%s'";
        // Modifier '2' at second 5 is refused, the message names that user, and the stored name
        // stays unchanged.
        String conflict = messages(saveAfter(String.format(set, "00:00:05", "2")), "showErrorNotification");
        assertTrue(conflict.contains("该表单元数据已经被Bob在"), conflict);
        assertEquals("Demo bill", one("select fname from t_meta_formdesign where fid = 'FRM1'"));
        // At 4.999 seconds the same modifier's save goes through, putting the boundary at 5000 ms.
        assertEquals(1, Scripts.of(saveAfter(String.format(set, "00:00:04.999", "2")), "showSuccessNotification").size());
        // With modifier '1', even a minute later the save still succeeds, so a later time alone is
        // not a conflict.
        assertEquals(1, Scripts.of(saveAfter(String.format(set, "00:01:00", "1")), "showSuccessNotification").size());
        // A changed merge version is refused regardless of modifier or time.
        String merged = messages(saveAfter("update t_meta_formdesign set fmergeversion = 'v2'"), "showErrorNotification");
        assertTrue(merged.contains("源页面已经被其他用户保存"), merged);
    }

    @Test
    void listLayoutGoesIntoTheRootLayoutAndAnEmptyOneStopsTheSave() {
        String list = "content {\"listmeta\":{\"formmeta\":{\"Items\":%s}}}";
        // Switches the page to the list layout, sends a list form item and one column, and then
        // saves.
        Scripts.run(SQL, OPEN, "bartype listmeta", String.format(list,
                "[{\"_Type_\":\"ListFormAp\",\"Id\":\"LST1\",\"Key\":\"list\"},{\"_Type_\":\"ListColumnAp\",\"Id\":\"LC2\",\"Key\":\"amount\"}]"),
                "click save");
        // After reopening, the list items sit under ListMeta with Id LST1 and model type
        // ListModel.
        assertTrue(Scripts.run("close", OPEN).toString().contains("ListMeta={Id=LST1, ModelType=ListModel, Items=[{_Type_=ListFormAp, "
                + "Id=LST1, Key=list}, {_Type_=ListColumnAp, Id=LC2, Key=amount}]}"));
        // An empty list layout blocks the whole save, so the rename sent in the same run is not
        // stored either.
        List<Map<String, Object>> actions = Scripts.run("bartype listmeta", String.format(list, "[]"), rename("Y"), "click save");
        assertTrue(messages(actions, "showTipNotification").contains("列表布局数据为空，无法保存。"));
        assertEquals("Demo bill", one("select fname from t_meta_formdesign where fid = 'FRM1'"));
    }

    @Test
    void anotherDevelopersLayoutIsNotSavedAndTheirChangedItemsAreNamed() {
        String isv = "content {\"formmeta\":{\"formmeta\":{\"Items\":[{\"_Type_\":\"FormAp\",\"Id\":\"ISV1\",\"Key\":\"other_bill\","
                + "\"Name\":\"X\",\"Isv\":\"other\"}]}}}";
        // The opened layout carries Isv other, so the save is refused as belonging to another
        // developer.
        List<Map<String, Object>> actions = Scripts.run(SQL, "open bos_proformdesigner {\"id\":\"ISV1\"}", isv, "click save");
        assertTrue(messages(actions, "showErrorNotification").contains("资源不属于当前开发商"));
        assertEquals("Other bill", one("select fname from t_meta_formdesign where fid = 'ISV1'"));
        // Marks stored field F1 as the other developer's, so FA1's change below counts as a change
        // to their metadata.
        Scripts.sql("update t_meta_formdesign set fdata = replace(fdata, '\"FieldId\":\"F1\"', '\"FieldId\":\"F1\",\"Isv\":\"other\"')");
        actions = Scripts.run(OPEN, "content {\"formmeta\":{\"formmeta\":{\"Items\":[{\"_Type_\":\"BillFormAp\",\"Id\":\"FRM1\","
                + "\"Key\":\"demo_bill\"},{\"Id\":\"FA1\",\"Key\":\"billno\",\"Isv\":\"other\",\"Name\":\"changed\"},"
                + "{\"Id\":\"NEW\",\"Key\":\"added\",\"Isv\":\"other\"}]}}}", "click save");
        // This save goes through with a single tip that names the added key and then the changed
        // key; pageId is stripped because it varies per run.
        assertEquals("[{action=showTipNotification, message=本次保存修改了其他开发商的元数据：新增added；修改billno；}]",
                messages(actions, "showTipNotification").replaceAll("pageId=\\w+, ", ""));
    }

    @Test
    void aNewFormKeyMovesTheBillTypes() {
        Scripts.run(SQL, OPEN, "content {\"formmeta\":{\"formmeta\":{\"Key\":\"demo_bill2\"}}}", "click save");
        // Bill type BT1 pointed at demo_bill; after the key change it points at demo_bill2.
        assertEquals("demo_bill2", one("select fbillformid from t_bas_billtype where fid = 'BT1'"));
    }

    @Test
    void aRefusedSaveMarksTheErrorsAndJoinsTheirMessages() {
        // An empty form key and two fields sharing the key billno each give an error.
        List<Map<String, Object>> actions = Scripts.run(SQL, OPEN, "content {\"formmeta\":{\"formmeta\":{\"Key\":\"\",\"Items\":["
                + "{\"Id\":\"FRM1\"},{\"Id\":\"FA1\",\"Key\":\"billno\"},{\"Id\":\"FA2\",\"Key\":\"billno\"}]}}}", "click save");
        // The error list arrives in the second-to-last action; the duplicate is marked on FA2, the
        // second occurrence, not on FA1.
        assertEquals("[[{itemId=FRM1, error=表单编码不能为空。, level=Error}, {itemId=FA2, error=标识“billno”重复。, level=Error}]]",
                String.valueOf(actions.get(actions.size() - 2).get("args")));
        // Both messages are joined into one error notification.
        assertTrue(messages(actions, "showErrorNotification").contains("message=表单编码不能为空，标识“billno”重复。}"));
        assertEquals("0", one("select count(*) from t_log_app"));
    }

    @Test
    void onlyPageModelsSaveTheEntityTheClientHolds() {
        String entity = "content {\"formmeta\":{\"entitymeta\":{\"Name\":\"Changed\"}}}";
        // The same entity change is saved first on FRM1 and then on DYN1 in one session.
        Scripts.run(SQL, OPEN, entity, "click save", "close", "open bos_proformdesigner {\"id\":\"DYN1\"}", entity, "click save");
        // ENT1 keeps version 1, while DENT1 moves to 2 and holds the new name, so only the DYN1
        // save wrote the entity.
        assertEquals("1", one("select fversion from t_meta_entitydesign where fid = 'ENT1'"));
        assertEquals("2", one("select fversion from t_meta_entitydesign where fid = 'DENT1'"));
        assertTrue(one("select fdata from t_meta_entitydesign where fid = 'DENT1'").contains("Changed"));
    }
}
