/*
 * Drives the web UI through an HtmlUnit browser and checks what its pages show after each action.
 * The WebUI fixture is started once before all tests of the class and stopped after them, so every
 * test works against the same running application and whatever state it keeps. Each test gets a
 * browser from WebUI, opens the logical tests page and follows its links. The log viewer is driven
 * by clicking buttons of logForm. The session commands window is driven by picking a command in
 * sessionForm and executing it through the command and execute helpers. Assertions read elements
 * by id, such as mode, alert and logs.
 */
package com.sun.sunvts.bui.bean;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The logical tests page, the log viewer and the session commands window,
 * used through a browser.
 */
public class WebUITest {

    @BeforeClass
    public static void start() throws Exception {
        WebUI.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        WebUI.stop();
    }

    @Test
    public void logicalTestsPageShowsTheTests() throws Exception {
        WebClient browser = WebUI.browser();
        HtmlPage page = WebUI.logicalTests(browser);
        // Runs of whitespace, such as the breaks between table cells, are collapsed to one space,
        // so a test name and its state match as one phrase whatever the layout.
        String tests = page.getElementById("form_lt:tests").asNormalizedText().replaceAll("\\s+", " ");
        assertTrue(tests, tests.contains("cputest enabled"));
        assertTrue(tests, tests.contains("memtest disabled"));
        assertEquals("System Exerciser", page.getElementById("mode").asNormalizedText());
    }

    @Test
    public void logViewer() throws Exception {
        WebClient browser = WebUI.browser();
        WebUI.logicalTests(browser);
        HtmlPage logs = WebUI.logicalTests(browser).getAnchorByText("Log viewer").click();
        HtmlForm form = logs.getFormByName("logForm");

        // A value that is not a line count is expected to be echoed back in the messages element.
        form.getInputByName("logForm:infoLines").setValue("abc");
        logs = form.getInputByName("logForm:viewInfo").click();
        assertTrue(logs.getElementById("messages").asNormalizedText().contains("abc"));
        form = logs.getFormByName("logForm");
        form.getInputByName("logForm:infoLines").setValue("2");
        logs = form.getInputByName("logForm:viewInfo").click();
        // Shown lines are separated by br elements, so two lines give one br, and 1 + 1 = 2.
        assertEquals(2, logs.getElementById("logs").getElementsByTagName("br").size() + 1);
        // Every view button must show its log without an alert; the last one, viewTssr, leaves the
        // TSSR log on the page for the check below.
        String[] views = {"viewErr", "viewVtskErr", "viewVerbose", "viewMessages", "viewTssr"};
        for (int i = 0; i < views.length; i++) {
            logs = logs.getFormByName("logForm").getInputByName("logForm:" + views[i]).click();
            assertNull(views[i], logs.getElementById("alert"));
        }
        assertTrue(logs.getElementById("logs").asNormalizedText().contains("Pass count:"));

        // Once the error log is deleted, viewing it must give an information alert instead of the
        // log.
        logs = logs.getFormByName("logForm").getInputByName("logForm:deleteErr").click();
        logs = logs.getFormByName("logForm").getInputByName("logForm:viewErr").click();
        assertEquals("alert information", logs.getElementById("alert").getAttribute("class"));
        assertTrue(logs.getElementById("alert").asNormalizedText().startsWith("Test Error Logs were Not Found"));

        logs = logs.getFormByName("logForm").getInputByName("logForm:viewInfo").click();
        // Clear must leave the logs element empty.
        logs = logs.getFormByName("logForm").getInputByName("logForm:clear").click();
        assertEquals("", logs.getElementById("logs").asNormalizedText());
    }

    /**
     * Selecting returns the page as it stands after the selection, which may be a different page,
     * so callers go on with the returned page.
     */
    private HtmlPage command(HtmlPage window, String command) throws Exception {
        HtmlSelect select = window.getFormByName("sessionForm").getSelectByName("sessionForm:command");
        return select.setSelectedAttribute(command, true);
    }

    private HtmlPage execute(HtmlPage window) throws Exception {
        return window.getFormByName("sessionForm").getInputByName("sessionForm:execute").click();
    }

    /** Executes the command; the window closes. */
    private void executeAndClose(HtmlPage window) throws Exception {
        execute(window);
        // The window that submitted the command must no longer be among the browser's windows.
        assertFalse(window.getWebClient().getWebWindows().contains(window.getEnclosingWindow()));
    }

    @Test
    public void sessionCommands() throws Exception {
        WebClient browser = WebUI.browser();
        HtmlPage window = WebUI.logicalTests(browser).getAnchorByText("Session commands").click();

        // Executing a save without a session name keeps the window open with an alert.
        window = execute(command(window, "Save Session"));
        assertTrue(window.getElementById("alert").asNormalizedText().startsWith("Please provide session name"));

        window.getFormByName("sessionForm").getInputByName("sessionForm:name").setValue("webui");
        executeAndClose(window);
        // The successful save closed the window, so the session commands window is opened again
        // from the logical tests page.
        window = WebUI.logicalTests(browser).getAnchorByText("Session commands").click();
        window = command(window, "Save Session");
        window.getFormByName("sessionForm").getInputByName("sessionForm:name").setValue("webui");
        window = execute(window);
        // A second save under the same name is refused while overwrite is unchecked.
        assertTrue(window.getElementById("alert").asNormalizedText().contains("Session webui already exists"));
        window.getFormByName("sessionForm").getInputByName("sessionForm:name").setValue("webui");
        ((HtmlCheckBoxInput) window.getElementById("overwrite")).setChecked(true);
        // The overwriting save stores a different mode, so the load below can be told apart from
        // the current state.
        window.getFormByName("sessionForm").getSelectByName("sessionForm:mode")
            .setSelectedAttribute("Online Stress", true);
        executeAndClose(window);

        // the session's state comes back when it is loaded, and goes when the session is reset
        window = WebUI.logicalTests(browser).getAnchorByText("Session commands").click();
        window = command(window, "Load Session");
        HtmlSelect saved = window.getFormByName("sessionForm").getSelectByName("sessionForm:savedName");
        // The saved session must appear as the first choice of the saved names.
        assertEquals("webui", saved.getOption(0).getValueAttribute());
        executeAndClose(window);
        // Loading the session must bring its mode, Online Stress, back to the logical tests page.
        assertEquals("Online Stress", WebUI.logicalTests(browser).getElementById("mode").asNormalizedText());
        window = WebUI.logicalTests(browser).getAnchorByText("Session commands").click();
        window = command(window, "Reset Session");
        window.getFormByName("sessionForm").getInputByName("sessionForm:name").setValue("any");
        executeAndClose(window);
        // A reset must bring back the initial mode.
        assertEquals("System Exerciser", WebUI.logicalTests(browser).getElementById("mode").asNormalizedText());

        window = WebUI.logicalTests(browser).getAnchorByText("Session commands").click();
        window = command(window, "List Sessions");
        saved = window.getFormByName("sessionForm").getSelectByName("sessionForm:savedName");
        assertEquals("webui", saved.getOption(0).getValueAttribute());
        executeAndClose(window);
        window = WebUI.logicalTests(browser).getAnchorByText("Session commands").click();
        window = command(window, "Delete Session");
        executeAndClose(window);
        window = WebUI.logicalTests(browser).getAnchorByText("Session commands").click();
        window = command(window, "Load Session");
        // After the delete, no saved session is left to load.
        assertEquals(0, window.getFormByName("sessionForm").getSelectByName("sessionForm:savedName").getOptionSize());
        // Cancel must close the window as well, without executing anything.
        window.getFormByName("sessionForm").getInputByName("sessionForm:cancel").click();
        assertFalse(browser.getWebWindows().contains(window.getEnclosingWindow()));
    }
}
