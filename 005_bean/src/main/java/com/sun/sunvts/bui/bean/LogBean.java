/*
 * Fetches and deletes named log files on a host through a ServerAdapter, and keeps the fetched
 * text plus an alert (summary, type, message) for a log viewer page. Every server call is keyed by
 * the HTTP session id and by the host name, both captured in the constructor; the host name comes
 * from the LogicalTestBean in session scope. Each view action clears the text and alert, fetches
 * the file with its own line count, and on failure sets an alert whose type depends on whether the
 * exception class is exactly FileNotFoundException. Each delete action removes one file and clears
 * the text. View actions return "showLogs", delete actions return "deleteLogs" and clearView
 * returns "clearedLogs".
 */
package com.sun.sunvts.bui.bean;

import com.sun.deg.sunvts.ms.ServerAdapter;

import javax.faces.application.Application;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** 
 * This backing bean takes care of all the involved logic in the Log Viewer
 * Window.
 * 
 */

public class LogBean
{

    protected static final Log log =
	LogFactory.getLog(LogBean.class);

    /**
     * Raw log text; it stays null until set, and getLogs converts it for display.
     */
    private String logs = null;
    /**
     * Each line count defaults to 30 and is passed unchanged to getLog for its file; the setters
     * accept any int without a range check.
     */
    private int noOfTestErrorLines = 30;
    private int noOfVTSKErrorLines = 30;
    private int noOfTestInfoLines = 30;
    private int noOfUnixMsgsLines = 30;
    private int noOfTestVerboseLines = 30;
    private int noOfTSSRLines = 30;

    private String hostName = null;
	
    private String message = null;
    private String alertType = null;
    private String summary = null;
    /**
     * Stays false unless checkManuf returns a string that parses as true.
     */
    private boolean mfgExist = false;

    /**
     * Each bean creates its own adapter; all calls below pass it the same sessionId and host name.
     */
    private ServerAdapter serverAdapter = new ServerAdapter();
    private String sessionId = null;

    /**
     * Resolved lazily from the session by getLogicalTestBeanInstance.
     */
    LogicalTestBean logicalTestBean;

    public LogBean() {
	// Get the SessionId
	HttpSession session =
	    (HttpSession)(FacesContext.getCurrentInstance().
			  getExternalContext().getSession(false));
	// getSession(false) never creates a session, so an HTTP session must already exist; otherwise
	// session is null and getId throws.
	sessionId = session.getId();

	// The order matters: the LogicalTestBean must be resolved before its host name is read, and
	// checkMfgExist needs both sessionId and hostName set.
	getLogicalTestBeanInstance();
	setHostName(logicalTestBean.getHostName());
	checkMfgExist();
    }

    public void getLogicalTestBeanInstance() {
	// An already resolved reference is kept, so later calls do no lookup.
	if (logicalTestBean != null)
	    return;
	FacesContext fc = FacesContext.getCurrentInstance();
	Application  app = fc.getApplication();
	// Looks up the session attribute "LogicalTestBean"; if it is absent the value is null and the
	// constructor fails on getHostName.
	ValueBinding vb = app.createValueBinding(
            "#{sessionScope['LogicalTestBean']}");
	logicalTestBean = (LogicalTestBean)vb.getValue(fc);
	return;
    }
	
    /**
     * Returns the logs with newlines converted to HTML line breaks.
     * 
     * @return the logs
     */
    public String getLogs() {
	// Change to HTML String (i.e) replace newlinechars with <br>.
	String result = null;
	// A null logs value yields null. Otherwise each newline becomes a break, so "a\nb" becomes
	// "a<br>b"; a carriage return before the newline is left in place.
	if (logs != null)
	    result = logs.replaceAll("\n", "<br>");
	return result;
    }
	
    /**
     * @param logs
     *            the logs to set
     */
    public void setLogs(String logs) {
	this.logs = logs;
    }

    public int getNoOfTestErrorLines() {
	return noOfTestErrorLines;
    }

    public void setNoOfTestErrorLines(int noOfLines) {
	this.noOfTestErrorLines = noOfLines;
    }

    public int getNoOfVTSKErrorLines() {
	return noOfVTSKErrorLines;
    }

    public void setNoOfVTSKErrorLines(int noOfLines) {
	this.noOfVTSKErrorLines = noOfLines;    
    }

    public int getNoOfTestInfoLines() {
	return noOfTestInfoLines;
    }

    public void setNoOfTestInfoLines(int noOfLines) {
	this.noOfTestInfoLines = noOfLines;
    }

    public int getNoOfUnixMsgsLines() {
	return noOfUnixMsgsLines;
    }

    public void setNoOfUnixMsgsLines(int noOfLines) {
	this.noOfUnixMsgsLines = noOfLines;
    }

    public int getNoOfTestVerboseLines() {
	return noOfTestVerboseLines;
    }

    public void setNoOfTestVerboseLines(int noOfLines) {
	this.noOfTestVerboseLines = noOfLines;
    }

    public String getHostName() {
	return hostName;
    }

    public void setHostName(String hostName) {
	this.hostName = hostName;
    }

    /**
     * Sets an empty string rather than null, so getLogs then returns "" and not null.
     */
    public String clearView() {
	setLogs("");
	return "clearedLogs";
    }

    public String viewTestErrorLogs() {
	// Only this view action resets the session timeout counter; the other view and delete actions
	// do not.
	logicalTestBean.resetSessionTimeoutCounter();
	try {
	    setLogs("");
	    // The alert is cleared before the fetch so that an alert from an earlier action is not
	    // shown with fresh logs.
	    setAlert("", "", " ");
	    // The result goes straight into logs; setLogs below stores the same value.
	    logs = serverAdapter.getLog(sessionId, getHostName(), 
					"sunvts.err", getNoOfTestErrorLines());
	    setLogs(logs);
	} catch (Exception e) {
	    log.error("Error on getting the Logs :" +
			e.getClass().toString());
	    // The match is on the exact class name string, so a subclass of FileNotFoundException
	    // takes the "error" branch rather than "information".
	    if (e.getClass().toString().
		equals("class java.io.FileNotFoundException"))
		setAlert("Test Error Logs were Not Found",
			 "information", "Test Error Logs do not exist " +
			     e.getMessage());
	    else
		setAlert("Error in Getting Test Error Logs",
			 "error", "Unable to get Test Error Logs: " +
			     e.getMessage());
	}
	// The same outcome is returned whether the fetch worked or not; the alert fields carry any
	// failure to the page.
	return "showLogs";
    }

    public String viewVTSKErrorLogs() {
	try {
	    setLogs("");
	    setAlert("", "", " ");
	    logs = serverAdapter.getLog(sessionId, getHostName(), 
					"vtsk.err", getNoOfVTSKErrorLines());
	    setLogs(logs);
	} catch (Exception e) {
	    // Unlike the test error action, the exception itself is logged (its toString), not just
	    // its class.
	    log.error("Error on getting vtsk error Logs :" + e);
	    if (e.getClass().toString().
		equals("class java.io.FileNotFoundException"))
		setAlert("Vtsk Error Logs were Not Found",
			 "information",
			 "Vtsk Error Logs do not exist " + e.getMessage());
	    else
		setAlert("Error in Getting Vtsk Error Logs", "error",
			 "Unable to get Vtsk Error Logs: " + e.getMessage());
	}
	return "showLogs";
    }

    public String viewTestInfo() {
	try {
	    setLogs("");
	    setAlert("", "", " ");
	    logs = serverAdapter.getLog(sessionId, getHostName(), 
					"sunvts.info",
					getNoOfTestInfoLines());
	    setLogs(logs);
	} catch (Exception e) {
	    log.error("Error on getting test information Logs :" + e);
	    if (e.getClass().toString().
		equals("class java.io.FileNotFoundException"))
		setAlert("Test Information Logs were Not Found",
			 "information",
			 "Test Information Logs do not exist " + e.getMessage());
	    else
		setAlert("Error in Getting Test Information Logs", "error",
			 "Unable to get Test Information Logs: " +
			     e.getMessage());
	}
	return "showLogs";
    }

    public String viewUnixMsgs() {
	try {
	    setLogs("");
	    setAlert("", "", " ");
	    // Reads the host's "messages" file using the Unix messages line count.
	    logs = serverAdapter.getLog(sessionId, getHostName(), "messages",
					getNoOfUnixMsgsLines());
	    setLogs(logs);
	} catch (Exception e) {
	    log.error("Error on getting Unix messages :" + e);
	    if (e.getClass().toString().
		equals("class java.io.FileNotFoundException"))
		setAlert("Unix Messages Logs were Not Found",
			 "information",
			 "Unix Messages Logs do not exist: " + e.getMessage());
	    else
		setAlert("Error in Getting Unix Messages Logs",
			 "error", "Unable to get Unix Messages Logs: " +
			     e.getMessage());
	}
	return "showLogs";
    }

    public String viewTestVerbose() {
	try {
	    setLogs("");
	    setAlert("", "", " ");
	    logs = serverAdapter.getLog(sessionId, getHostName(), 
					"sunvts.verbose",
					getNoOfTestVerboseLines());
	    setLogs(logs);
	} catch (Exception e) {
	    log.error("Error on getting test verbose Logs :" + e);
	    if (e.getClass().toString().
		equals("class java.io.FileNotFoundException"))
		setAlert("Test Verbose Logs were Not Found",
			 "information",
			 "Test Verbose Logs do not exist: " + e.getMessage());
	    else
		setAlert("Error Getting Test Verbose Logs", "error",
			 "Unable to get Test Verbose Logs: " + e.getMessage());
	}
	return "showLogs";
    }

    public String viewTSSR() {
	try {
	    setLogs("");
	    setAlert("", "", " ");
	    // The TSSR log is created on the host before it is read. If creating it throws, getLog is
	    // skipped and the same catch sets the alert.
	    dumpTSSRLog();
	    logs = serverAdapter.getLog(sessionId, getHostName(), 
					"tssr_log",
					getNoOfTSSRLines());
	    setLogs(logs);
	} catch (Exception e) {
	    log.error("Error on getting vtsk tssr Logs :" +
		      e);
	    if (e.getClass().toString().
		equals("class java.io.FileNotFoundException"))
		setAlert("Vtsk TSSR Logs were Not Found",
			 "information",
			 "Vtsk TSSR Logs do not exist " +
			     e.getMessage());
	    else
		setAlert("Error in Getting Vtsk TSSR Logs",
			 "error", "Unable to get Vtsk TSSR Logs: " +
			     e.getMessage());
	}
	return "showLogs";
    }

    public String deleteTestErrorLogs() {
	try {
	    serverAdapter.deleteLog(sessionId, getHostName(), "sunvts.err");
	    // The text is cleared only after a successful delete; on failure it stays shown. A
	    // successful delete does not touch any earlier alert.
	    setLogs("");
	} catch (Exception e) {
	    log.error("Error on deleting the Logs :" + e);
	    setAlert("Test Error Logs Could Not be Deleted", "error", 
		     "Unable to delete Test Error Logs: " + e.getMessage());
	}
	return "deleteLogs";
    }

    public String deleteVTSKErrorLogs() {
	try {
	    serverAdapter.deleteLog(sessionId, getHostName(), "vtsk.err");
	    setLogs("");
	} catch (Exception e) {
	    log.error("Error on deleting vtsk error Logs :" + e);
	    setAlert("VTSK Error Logs Could Not be Deleted", "error", 
		     "Unable to delete VTSK Error Logs: " + e.getMessage());
	}
	return "deleteLogs";
    }

    public String deleteTestInfo() {
	try {
	    serverAdapter.deleteLog(sessionId, getHostName(), "sunvts.info");
	    setLogs("");
	} catch (Exception e) {
	    log.error("Error on deleting test info Logs :" + e);
	    setAlert("Test Information Logs Could Not be Deleted", "error",
		     "Unable to delete Test Information Logs: " + 
		     e.getMessage());
	}
	return "deleteLogs";
    }

    public String deleteTestVerbose() {
	try {
	    serverAdapter.deleteLog(sessionId, getHostName(), 
					"sunvts.verbose");
	    setLogs("");
	} catch (Exception e) {
	    log.error("Error on deleting test verbose msgs :" + e);
	    setAlert("Test Verbose Logs Could Not be Deleted", "error",
		     "Unable to delete Test Verbose Logs: " + e.getMessage());
	}
	return "deleteLogs";
    }

    public String deleteTSSRLogs() {
	try {
	    serverAdapter.deleteLog(sessionId, getHostName(), 
					"tssr_log");
	    setLogs("");
	} catch (Exception e) {
	    log.error("Error on deleting vtsk error Logs :" + e);
	    setAlert("VTSK Error Logs Could Not be Deleted", "error",
		     "Unable to delete VTSK Error Logs: " + e.getMessage());
	}
	return "deleteLogs";
    }

    /**
     * Note the parameter order (summary, alertType, message); the view actions pass empty strings
     * plus a single-space message to reset it.
     */
    public void setAlert(String summary, String alertType, String message) {
	setSummary(summary);
	setMessage(message);
	setAlertType(alertType);
    }

    public String getMessage() {
	return message;
    }

    public void setMessage(String message) {
	this.message = message;
    }

    /**
     * @return the alertType
     */
    public String getAlertType() {
	return alertType;
    }

    /**
     * @param alertType
     *            the alertType to set
     */
    public void setAlertType(String alertType) {
	this.alertType = alertType;
    }

    /**
     * @return the summary
     */
    public String getSummary() {
	return summary;
    }

    /**
     * @param summary
     *            the summary to set
     */
    public void setSummary(String summary) {
	this.summary = summary;
    }

    public int getNoOfTSSRLines() {
	return noOfTSSRLines;
    }
    
    public void setNoOfTSSRLines(int noOfTSSRLines) {
	this.noOfTSSRLines = noOfTSSRLines;
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; a null result leaves
     * mfgExist unchanged. Exceptions are logged and swallowed, so construction still completes.
     */
    public void checkMfgExist() {
	try {
	    String manufResult = serverAdapter.checkManuf(sessionId, 
							  getHostName());
	    log.debug("mfg present" + manufResult);
	    if (manufResult != null)
		setMfgExist(Boolean.parseBoolean(manufResult));
	} catch (Exception e) {
	    log.error("Error on finding manuf file:" + e);
	}
	log.debug("mfg exist:" + isMfgExist());
    }
    
    /**
     * Exceptions from the adapter pass to the caller; viewTSSR relies on this to skip the read.
     */
    public void dumpTSSRLog() throws Exception {
	serverAdapter.createTSSRLog(sessionId, getHostName());
	return;
    }

    public void setMfgExist(boolean mfgExist) {
	this.mfgExist = mfgExist;
    }
    
    public boolean isMfgExist() {
	return mfgExist;
    }
}
