package kd.bos.newdevportal.form.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ProFormDesignerPluginTest {
    @AfterEach
    void clearDeveloper() {
        System.clearProperty("kd.isvId");
    }

    @Test
    void autoExtendedNumberPrefixesTheDeveloperAndKeepsExtWithin25() {
        System.setProperty("kd.isvId", "abc");
        ProFormDesignerPlugin plugin = new ProFormDesignerPlugin();
        assertEquals("abc_bill_ext", plugin.autoExtendedNumber("Bill"));
        assertEquals("abc_bill_ext", plugin.autoExtendedNumber("abc_bill"));
        assertEquals("abc_abcdefghijklmnopq_ext", plugin.autoExtendedNumber("abcdefghijklmnopqrstuvwx"));
    }
}
