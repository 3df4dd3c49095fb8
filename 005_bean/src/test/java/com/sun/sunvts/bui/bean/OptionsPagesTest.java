/*
 * Drives the web application through HtmlUnit. Most tests open the logical tests page in a new
 * browser, click through to an options screen, fill in fields by their JSF ids and press set. They
 * then check the alert shown and what a fresh visit reads back. WebUI starts once for the class
 * and serves every test, so values set by one test remain for the others.
 * deviceWithoutOptionsStaysInTable changes the server directly through ServerAdapter and restores
 * it in finally.
 */
package com.sun.sunvts.bui.bean;

import com.sun.deg.sunvts.ms.ServerAdapter;

import java.util.ArrayList;
import java.util.List;

import javabridge.BridgeProcesses;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlRadioButtonInput;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The global options, test options (with the device table) and device
 * options screens, used through a browser from the logical tests page.
 */
public class OptionsPagesTest {

    /**
     * Prefix shared by the ids of the option fields in the test options property sheet. A field's
     * id adds propN and the widget id, as in prop1:tf1.
     */
    private static final String SHEET = "form_out:LTPropSheet:propSheetSection:";

    @BeforeClass
    public static void start() throws Exception {
        WebUI.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        WebUI.stop();
    }

    /**
     * getElementById returns null for an unknown id, so a wrong id shows up as a
     * NullPointerException in the caller.
     */
    private HtmlInput input(HtmlPage page, String id) {
        return (HtmlInput) page.getElementById(id);
    }

    /**
     * Submits the form with its set button and returns the page the server answers with.
     */
    private HtmlPage set(HtmlPage page) throws Exception {
        return input(page, "form_out:set").click();
    }

    /**
     * The alert element is not on every page, so a missing one reads as empty text.
     */
    private String alert(HtmlPage page) {
        HtmlElement alert = (HtmlElement) page.getElementById("alert");
        return alert == null ? "" : alert.asNormalizedText();
    }

    /**
     * Unlike alert, this requires the element to be present; if it is missing the test fails with
     * a NullPointerException.
     */
    private String optionsAlert(HtmlPage page) {
        return page.getElementById("optionsAlert").asNormalizedText();
    }

    /**
     * The row index in the options link id follows the position of the name in tests, so disktest
     * gives form_lt:tests:1:options. A name not in the array fails the test.
     */
    private HtmlPage testOptions(WebClient browser, String testName) throws Exception {
        HtmlPage page = WebUI.logicalTests(browser);
        String[] tests = {"cputest", "disktest", "memtest"};
        for (int i = 0; i < tests.length; i++) {
            if (tests[i].equals(testName)) {
                return ((HtmlElement) page.getElementById("form_lt:tests:" + i + ":options")).click();
            }
        }
        throw new AssertionError(testName);
    }

    @Test
    public void globalOptions() throws Exception {
        WebClient browser = WebUI.browser();
        // prop1:tf1 is the first global option's text field, which must read 1 before the change.
        HtmlPage page = ((HtmlElement) WebUI.logicalTests(browser).getElementById("form_lt:globalOptions")).click();
        assertEquals("1", input(page, SHEET + "prop1:tf1").getValue());
        input(page, SHEET + "prop1:tf1").setValue("5");
        page = set(page);
        // A successful set returns to the logical tests page, whose optionsAlert reports it.
        assertEquals("Logical Tests", page.getTitleText());
        assertTrue(optionsAlert(page), optionsAlert(page).startsWith("Global options set."));

        // A second visit reads the value from the server, which shows that set stored 5.
        page = ((HtmlElement) WebUI.logicalTests(browser).getElementById("form_lt:globalOptions")).click();
        assertEquals("5", input(page, SHEET + "prop1:tf1").getValue());
    }

    @Test
    public void testOptionsAndTheirChecks() throws Exception {
        WebClient browser = WebUI.browser();
        HtmlPage page = testOptions(browser, "cputest");
        // each type shows as its widget
        assertTrue(page.getElementById(SHEET + "prop2:rbg2:1") instanceof HtmlRadioButtonInput);
        assertTrue(page.getElementById(SHEET + "prop3:cbg3:2") instanceof HtmlCheckBoxInput);
        // The field allows 4 characters, so 5000 below fits the field and is refused only by the
        // range check.
        assertEquals("4", input(page, SHEET + "prop1:tf1").getAttribute("maxlength"));
        // The first row of composite option 6 must be chosen when the page first loads.
        assertTrue(((HtmlRadioButtonInput) page.getElementById(SHEET + "prop6_1:rb6_1")).isChecked());
        assertTrue(page.asNormalizedText().contains("Number of passes"));

        // Each pair is a value for Passes and the phrase the alert must contain: empty, out of
        // range, and not a number. Each refused set stays on Test Options, and the loop keeps
        // working on the page that was returned.
        String[][] refused = {{"", "is Empty"}, {"5000", "Out of Range"}, {"1x", "Invalid Value"}};
        for (int i = 0; i < refused.length; i++) {
            input(page, SHEET + "prop1:tf1").setValue(refused[i][0]);
            page = set(page);
            assertEquals("Test Options", page.getTitleText());
            assertTrue(alert(page), alert(page).startsWith("TextBox for Passes"));
            assertTrue(alert(page), alert(page).contains(refused[i][1]));
        }

        // Valid values for each kind of widget: 20 in the text field, the second radio button, the
        // third checkbox, and row 2 of composite 6 with 45.
        input(page, SHEET + "prop1:tf1").setValue("20");
        ((HtmlRadioButtonInput) page.getElementById(SHEET + "prop2:rbg2:1")).setChecked(true);
        ((HtmlCheckBoxInput) page.getElementById(SHEET + "prop3:cbg3:2")).setChecked(true);
        ((HtmlRadioButtonInput) page.getElementById(SHEET + "prop6_2:rb6_2")).setChecked(true);
        input(page, SHEET + "prop6_2:tf6_2").setValue("45");
        // the second composite option has rows of its own: clicking its field selects its radio
        ((HtmlElement) page.getElementById(SHEET + "prop7_2:tf7_2")).click();
        assertTrue(((HtmlRadioButtonInput) page.getElementById(SHEET + "prop7_2:rb7_2")).isChecked());
        // Choosing a row of composite 7 leaves composite 6's choice unchanged, so the two
        // composites keep separate radio groups.
        assertTrue(((HtmlRadioButtonInput) page.getElementById(SHEET + "prop6_2:rb6_2")).isChecked());
        input(page, SHEET + "prop7_2:tf7_2").setValue("9");
        page = set(page);
        assertTrue(optionsAlert(page), optionsAlert(page).startsWith("Test Options Set."));

        // A fresh visit must show every changed widget as it was set.
        page = testOptions(browser, "cputest");
        assertEquals("20", input(page, SHEET + "prop1:tf1").getValue());
        assertTrue(((HtmlRadioButtonInput) page.getElementById(SHEET + "prop2:rbg2:1")).isChecked());
        assertTrue(((HtmlCheckBoxInput) page.getElementById(SHEET + "prop3:cbg3:2")).isChecked());
        assertTrue(((HtmlRadioButtonInput) page.getElementById(SHEET + "prop6_2:rb6_2")).isChecked());
        assertEquals("45", input(page, SHEET + "prop6_2:tf6_2").getValue());
        // The row that was not chosen shows an empty field when the page is opened again.
        assertEquals("", input(page, SHEET + "prop6_1:tf6_1").getValue());
        assertTrue(((HtmlRadioButtonInput) page.getElementById(SHEET + "prop7_2:rb7_2")).isChecked());
        assertEquals("9", input(page, SHEET + "prop7_2:tf7_2").getValue());
    }

    /**
     * Checks only the select box whose value equals row, the row index as text, and clears all the
     * others, so exactly one row is chosen.
     */
    private void choose(HtmlPage page, String row) {
        HtmlForm form = page.getFormByName("form_out");
        for (int i = 0; i < form.getInputsByName("selectGroup").size(); i++) {
            HtmlCheckBoxInput checkbox = (HtmlCheckBoxInput) form.getInputsByName("selectGroup").get(i);
            checkbox.setChecked(checkbox.getValue().equals(row));
        }
    }

    /** The rows of the device table: name, state and link. */
    private String devices(HtmlPage page) {
        // The normalized text holds the word unchecked for each select box. Removing it and
        // folding whitespace leaves rows such as "c0t0d0 enabled Options".
        return page.getElementById("form_out:devices").asNormalizedText()
            .replaceAll("unchecked", "").replaceAll("\\s+", " ");
    }

    @Test
    public void deviceTable() throws Exception {
        WebClient browser = WebUI.browser();
        HtmlPage page = testOptions(browser, "disktest");
        String table = devices(page);
        // Row 2 (c0t2d0) is disabled and has no Options link: its deviceOptions id is absent.
        assertTrue(table, table.contains("c0t0d0 enabled Options c0t1d0 enabled Options c0t2d0 disabled"));
        assertNull(page.getElementById("form_out:devices:2:deviceOptions"));

        // Enables row 2, then disables row 0. Each button click returns a new page, and the next
        // choose works on that page.
        choose(page, "2");
        page = input(page, "form_out:enable").click();
        choose(page, "0");
        page = input(page, "form_out:disable").click();
        // The table shows both changes before set is pressed; set then stores them, and a new
        // visit shows them too.
        table = devices(page);
        assertTrue(table, table.contains("c0t0d0 disabled Options c0t1d0 enabled Options c0t2d0 enabled"));
        page = set(page);
        assertTrue(optionsAlert(page), optionsAlert(page).startsWith("Test Options Set."));

        table = devices(testOptions(browser, "disktest"));
        assertTrue(table, table.contains("c0t0d0 disabled Options c0t1d0 enabled Options c0t2d0 enabled"));
    }

    @Test
    public void deviceWithoutOptionsStaysInTable() throws Exception {
        ServerAdapter adapter = new ServerAdapter();
        String host = BridgeProcesses.hostName();
        // Keeps c0t1d0's options so that finally can restore them for the other tests, which share
        // the server.
        List options = adapter.getDeviceOptions("test", host, "disktest", "c0t1d0");
        // An empty list leaves c0t1d0 with no options. The page must still list it, but row 1 must
        // have no Options link.
        adapter.setDeviceOptions("test", host, "disktest", "c0t1d0", new ArrayList());
        try {
            HtmlPage page = testOptions(WebUI.browser(), "disktest");
            String table = devices(page);
            assertTrue(table, table.contains("c0t1d0") && table.contains("c0t2d0"));
            assertNull(page.getElementById("form_out:devices:1:deviceOptions"));
        } finally {
            adapter.setDeviceOptions("test", host, "disktest", "c0t1d0", options);
        }
    }

    @Test
    public void deviceOptions() throws Exception {
        WebClient browser = WebUI.browser();
        HtmlPage page = testOptions(browser, "disktest");
        // Row 0 is c0t0d0. Its Options link opens the device options screen, whose property sheet
        // uses its own id prefix.
        page = ((HtmlElement) page.getElementById("form_out:devices:0:deviceOptions")).click();
        assertEquals("Device Options", page.getTitleText());
        String sheet = "form_out:DeviceOptionPropSheet:propSheetSection:";
        assertTrue(((HtmlCheckBoxInput) page.getElementById(sheet + "prop1:cb1")).isChecked());

        // A refused value keeps the device options page, and the alert names the field Queue
        // Depth.
        input(page, sheet + "prop3:tf3").setValue("x");
        page = set(page);
        assertTrue(alert(page), alert(page).startsWith("TextBox for Queue Depth has Invalid Value."));

        input(page, sheet + "prop3:tf3").setValue("16");
        ((HtmlCheckBoxInput) page.getElementById(sheet + "prop1:cb1")).setChecked(false);
        // A valid set returns to Test Options, whose alert reports it.
        page = set(page);
        assertEquals("Test Options", page.getTitleText());
        assertTrue(alert(page), alert(page).startsWith("Device Options Set."));

        page = ((HtmlElement) page.getElementById("form_out:devices:0:deviceOptions")).click();
        assertEquals("16", input(page, sheet + "prop3:tf3").getValue());
        assertFalse(((HtmlCheckBoxInput) page.getElementById(sheet + "prop1:cb1")).isChecked());
        // Cancel also returns to Test Options.
        page = input(page, "form_out:cancel").click();
        assertEquals("Test Options", page.getTitleText());
    }
}
