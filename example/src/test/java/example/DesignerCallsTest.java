/*
 * Drives the designer page through script lines and checks what it sends back: the arguments of
 * named control methods and the forms it shows. The number helpers of ProFormDesignerPlugin are
 * called directly. Each test starts from Scripts.fresh, and the developer and user ids a test sets
 * as system properties are cleared after it.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.newdevportal.form.designer.ProFormDesignerPlugin;

/** Designer calls, user themes, the mobile control preview and extension numbers. */
class DesignerCallsTest {
    private static final String SQL = "sql scripts/designer.sql";
    /**
     * Opens the designer page on layout FRM1; later lines in the same test act on that page.
     */
    private static final String OPEN = "open bos_proformdesigner {\"id\":\"FRM1\"}";

    @BeforeEach
    void fresh() {
        Scripts.fresh();
    }

    @AfterEach
    void clear() {
        System.clearProperty("kd.isvId");
        System.clearProperty("kd.userId");
    }

    /** The args of the client methods of that name the lines sent. */
    private static String sent(String method, String... lines) {
        StringBuilder args = new StringBuilder();
        for (Map<String, Object> action : Scripts.of(Scripts.run(lines), "invokeControlMethod")) {
            if (method.equals(action.get("method"))) {
                args.append(action.get("args"));
            }
        }
        return args.toString();
    }

    private static List<Map<String, Object>> shown(String... lines) {
        return Scripts.of(Scripts.run(lines), "showForm");
    }

    @Test
    void raiseEventTypesAndValuesFollowWhatEachTypeSupports() {
        Scripts.run(SQL, OPEN);
        // By the test's own numbers, FieldChanged is 1 while Initialized and ItemAdded are 2 and
        // 4. SetVisible's 6 checks those two, SetValue's 7 checks only FieldChanged, the one event
        // it supports, and an unknown type checks none.
        assertEquals("[[{type=SetVisible, ret=6, checked=[Initialized, ItemAdded]}, {type=SetValue, ret=7, checked=[FieldChanged]}, "
                + "{type=Nope, ret=3, checked=[]}]]", sent("setRiseEventTypes", "call parseRiseEventTypes "
                + "[{\"type\":\"SetVisible\",\"ret\":6},{\"type\":\"SetValue\",\"ret\":7},{\"type\":\"Nope\",\"ret\":3}]"));
        // From 255 each event not both supported and checked is taken off: 255-2-4, 255-1-2-4, 255.
        assertEquals("[[{type=SetVisible, checked=[FieldChanged], ret=249}, {type=SetValue, checked=[Initialized, ItemAdded], ret=248}, "
                + "{type=SetVisible, checked=[FieldChanged, Initialized, ItemAdded], ret=255}, {type=Nope, checked=[], ret=7}]]",
                sent("setRiseEventValues", "call parseRiseEventValues [{\"type\":\"SetVisible\",\"checked\":[\"FieldChanged\"]},"
                + "{\"type\":\"SetValue\",\"checked\":[\"Initialized\",\"ItemAdded\"]},"
                + "{\"type\":\"SetVisible\",\"checked\":[\"FieldChanged\",\"Initialized\",\"ItemAdded\"]},"
                + "{\"type\":\"Nope\",\"checked\":[],\"ret\":7}]"));
    }

    @Test
    void functionSettingOpensOnlyForAFunctionWithASettingForm() {
        // The first shown form is the designer page from OPEN, so the setting dialog is at index
        // 1.
        List<Map<String, Object>> forms = shown(SQL, OPEN, "call showFunctionSetting {\"fuctionId\":\"IFF\",\"fieldTreeStr\":\"[1]\"}");
        assertEquals("bos_devp_function", forms.get(1).get("formId"));
        Map<?, ?> params = (Map<?, ?>) forms.get(1).get("customParams");
        assertEquals("[1]", params.get("vars"));
        assertEquals(6, ((List<?>) params.get("entityItems")).size());
        assertTrue(params.get("functiontypes").toString().contains("Id=\"SUM\""));
        // Returning from the dialog sends the formula back through setFunctionParams; SUM opens no
        // setting form.
        assertEquals("[IFF(amount>1,1,2)]", sent("setFunctionParams", "return \"IFF(amount>1,1,2)\""));
        assertTrue(shown("call showFunctionSetting {\"fuctionId\":\"SUM\",\"fieldTreeStr\":\"[]\"}").isEmpty());
    }

    @Test
    void formulaFaultsAreSentOverTheEntityItemsTheDesignerHolds() {
        Scripts.run(SQL, OPEN);
        // A valid formula gets an empty map; a parse fault names the missing field, and an unknown
        // function is reported under function.
        assertEquals("[{}]", sent("validateFormula", "call validateFormula \"IFF(entry.qty > 1, amount, 0)\""));
        assertEquals("[{parse=字段 nofield 不存在}]", sent("validateFormula", "call validateFormula \"billno + nofield\""));
        assertEquals("[{function=NOFUNC}]", sent("validateFormula", "call validateFormula \"NOFUNC(amount)\""));
        assertTrue(sent("validateFormula", "call validateFormula \"amount + * (\"").startsWith("[{parse="));
        // Once the content has no entity metadata, validating sends nothing.
        assertEquals("", sent("validateFormula", "content {\"formmeta\":{\"entitymeta\":null}}", "bar mainpage",
                "call validateFormula \"amount\""));
    }

    @Test
    void customRuleServiceDialogAndEntityRefresh() {
        List<Map<String, Object>> forms = shown(SQL, OPEN, "call showCustomRuleServiceSetting \"svc\"");
        assertEquals("bos_devp_customserviceset", forms.get(1).get("formId"));
        Map<?, ?> params = (Map<?, ?>) forms.get(1).get("customParams");
        assertEquals("svc", params.get("paramStr"));
        assertTrue(params.get("current_metadata").toString().contains("\"Id\":\"FRM1\""));
        assertEquals("[{done=1}]", sent("setCustomRuleAction", "return {\"done\":1}"));
        assertTrue(shown("call showCustomRuleServiceSetting \"\"").isEmpty());
        // refreshEntityData is sent only after the stored entity version changes, and only once
        // for each change.
        assertEquals("", sent("refreshEntityData", "call refreshEntityData"));
        Scripts.sql("update t_meta_entitydesign set fversion = 2 where fid = 'ENT1'");
        assertTrue(sent("refreshEntityData", "call refreshEntityData", "call refreshEntityData").contains("designerType=formmeta"));
        assertEquals("", sent("refreshEntityData", "call refreshEntityData"));
    }

    @Test
    void userThemesAreStoredAndTheirCssSent() {
        Scripts.run(SQL, OPEN);
        // A non-numeric value is kept as themeNum with no id, and a numeric one as themeId with
        // its number looked up; a missing themeNum comes back as a parse error through
        // getUserTheme.
        assertEquals("[{themeId=null, themeNum=red}]", sent("getUserTheme", "custom setUserTheme red", "custom getUserTheme"));
        assertEquals("[{themeId=1, themeNum=blue}]", sent("getUserTheme", "custom setUserTheme 1", "custom getUserTheme"));
        assertEquals("[.kd-header{color:red}]", sent("getThemeCSS", "custom getThemeCSS red"));
        assertEquals("[参数解析异常： 不存在参数 themeNum]", sent("getUserTheme", "custom getThemeCSS"));
        System.setProperty("kd.userId", "abc");
        // Under user id abc nothing comes back.
        assertEquals("", sent("getUserTheme", "custom setUserTheme red", "custom getUserTheme"));
    }

    @Test
    void mobileControlPreviewOpensInANewWindow() {
        Map<String, Object> form = shown(SQL, OPEN, "custom showMobileCtrl").get(1);
        assertEquals("bos_mobilepreview", form.get("formId"));
        assertEquals("NewWindow", form.get("showType"));
        assertEquals("cos_component", ((Map<?, ?>) form.get("customParams")).get("number"));
    }

    @Test
    void extendedNumberPrefixesTheDeveloperAndKeepsExtWithin25() {
        System.setProperty("kd.isvId", "abc");
        ProFormDesignerPlugin plugin = new ProFormDesignerPlugin();
        // Numbers are lower-cased, prefixed once with the developer id (or not at all when it is
        // empty) and suffixed with _ext, within 25 characters: the 24-letter number keeps 17
        // letters, so abc_ + 17 + _ext makes 25.
        assertEquals("abc_bill_ext", plugin.autoExtendedNumber("Bill"));
        assertEquals("abc_bill_ext", plugin.autoExtendedNumber("abc_bill"));
        assertEquals("abc_abcdefghijklmnopq_ext", plugin.autoExtendedNumber("abcdefghijklmnopqrstuvwx"));
        System.setProperty("kd.isvId", "");
        assertEquals("bill_ext", plugin.autoExtendedNumber("Bill"));
    }

    @Test
    void formNumberAppendsTheDesignRowsOfTheMasterAndCutsLongOnes() {
        Scripts.run(SQL);
        ProFormDesignerPlugin plugin = new ProFormDesignerPlugin();
        // When the master has design rows a digit is appended, here 2. The 26-letter number is
        // then cut to 20 letters + _ext + 2, and without rows to 21 letters + _ext, both 25
        // characters.
        assertEquals("demo_bill2", plugin.autoFormNumber("demo_bill", "_ext", "FRM2", "FRM1"));
        assertEquals("demo_bill2", plugin.autoFormNumber("demo_bill", "_ext", "FRM1", ""));
        assertEquals("demo_dyn", plugin.autoFormNumber("demo_dyn", "_ext", "NONE", null));
        assertEquals("abcdefghijklmnopqrst_ext2", plugin.autoFormNumber("abcdefghijklmnopqrstuvwxyz", "_ext", "FRM1", null));
        assertEquals("abcdefghijklmnopqrstu_ext", plugin.autoFormNumber("abcdefghijklmnopqrstuvwxyz", "_ext", "NONE", null));
    }
}
