package com.sun.sunvts.bui.bean;

import com.sun.deg.sunvts.data.LTPageData;
import com.sun.deg.sunvts.ms.ServerAdapter;

import java.io.Serializable;
import java.util.Map;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The backing bean of the logical tests page of a host: its status, its
 * mode and its logical tests. The other beans find it in the session and
 * take the host name from it.
 */
public class LogicalTestBean implements Serializable {
    protected static final Log log = LogFactory.getLog(LogicalTestBean.class);
    private ServerAdapter serverAdapter = new ServerAdapter();
    private String sessionId = null;
    private String hostName = null;
    private LTPageData ltPageData = null;
    /**
     * The session timeout counter, restarted whenever the user acts.
     */
    private int sessionTimeoutCounter = 0;
    private String alertDetail;
    private String alertType;
    private String alertSummary;

    /**
     * Needs an existing HTTP session; getSession(false) does not create one.
     */
    public LogicalTestBean() {
        HttpSession mySession = (HttpSession) FacesContext.
            getCurrentInstance().getExternalContext().getSession(false);
        sessionId = mySession.getId();
    }

    /**
     * Returns the host named by the hostName request parameter, or else the
     * one last named.
     */
    public String getHostName() {
        Map requestMap = FacesContext.getCurrentInstance().getExternalContext().
            getRequestParameterMap();
        String requestedHost = (String) requestMap.get("hostName");
        if (requestedHost != null) {
            hostName = requestedHost;
        }
        return hostName;
    }

    /**
     * Restarts the count of refreshes since the user last acted.
     */
    public void resetSessionTimeoutCounter() {
        sessionTimeoutCounter = 0;
    }

    /**
     * Fetches the page data of the host, as the server may have cached it.
     *
     * @return the logical tests page
     */
    public String showLogicalTests() {
        return showLogicalTests(true);
    }

    /**
     * Fetches the page data of the host.
     *
     * @param useCachedData whether the server may answer from its cache
     * @return the logical tests page
     */
    public String showLogicalTests(boolean useCachedData) {
        setAlert(null, null, null);
        try {
            ltPageData = serverAdapter.getLTPageData(sessionId, getHostName(), useCachedData);
        } catch (Exception e) {
            log.error("Error on getting the logical tests : " + e);
            ltPageData = null;
            setAlert("Error on getting the logical tests", "error",
                "Unable to get the logical tests of " + hostName + ": " + e.getMessage());
        }
        return "showLTs";
    }

    public LTPageData getLtPageData() {
        return ltPageData;
    }

    public void setAlert(String summary, String type, String detail) {
        alertSummary = summary;
        alertType = type;
        alertDetail = detail;
    }

    public String getAlertDetail() {
        return alertDetail;
    }

    public String getAlertType() {
        return alertType;
    }

    public String getAlertSummary() {
        return alertSummary;
    }
}
