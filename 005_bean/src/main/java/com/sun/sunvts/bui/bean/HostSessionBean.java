package com.sun.sunvts.bui.bean;

import com.sun.deg.sunvts.ms.ServerAdapter;
import com.sun.web.ui.component.Checkbox;
import com.sun.web.ui.model.Option;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the backing bean for HostSessionCommands.jsp.  
 *
 */
public class HostSessionBean implements Serializable {
    protected static final Log log = LogFactory.getLog(HostSessionBean.class);   
    /**
     * Static, so one adapter is shared by every instance and is not part of the serialized state.
     */
    private static ServerAdapter serverAdapter = new ServerAdapter();
    private String sessionId = null;        
    /**
     * These English constants are both the option values and the strings compared in
     * executeHostSessionCommand. Only the labels are localized.
     */
    protected static final String LOAD_SESSION="Load Session";
    protected static final String RESET_SESSION="Reset Session";
    protected static final String SAVE_SESSION="Save Session";
    protected static final String DELETE_SESSION="Delete Session";
    protected static final String LIST_SESSIONS="List Sessions";    
    private Option[] hostSessionCommands = null;
    private String hostSessionCommand = "";
    private String hostSessionName = "";            
    private String testMode = null;
    /**
     * This placeholder means "no test mode". executeHostSessionCommand passes null to the server
     * when it is selected.
     */
    private String defaultTestMode = "    ----    ";       
    /**
     * Field initializers run in order, so testModes is still null inside this call and the list
     * gets built.
     */
    private Option[] testModes = getTestModes();
    private String sessionType = null;
    private Option[] sessionTypes = getSessionTypes();
    private String defaultSessionType = "    ----    ";
    private LogicalTestBean logicalTestBean;
    private String alertDetail;
    private String alertType;
    private String alertSummary;
    private Boolean chkboxValue = null;    
        
    /**
     * Needs an existing HTTP session; getSession(false) does not create one.
     */
    public HostSessionBean() {
        // get the session for storing data 
        HttpSession mySession = (HttpSession) FacesContext.
            getCurrentInstance().getExternalContext().getSession(false);
        sessionId = mySession.getId(); 
    }

  /**
     * Returns the test modes.
     *
     * @return the test modes.
     */
    public Option[] getTestModes() {
        // The bundle is looked up outside the try, so a missing bundle fails the call. A missing
        // key stops the lookups there, and that key and the later ones keep their defaults.
        ResourceBundle rb = ResourceBundle.getBundle("ResourceBundle.Messages");
        if (testModes == null) {
            //Adding test modes, falling back to defaults if not in the bundle.
            String test_def = "    ----    ";
            String test_spec = "Online Stress";
            String test_func = "System Exerciser";
            String test_rel = "Component Stress";
            
            try{
                test_spec = rb.getString("Test_Mode_OnlineStress");
                test_func = rb.getString("Test_Mode_SystemExerciser");
                test_rel = rb.getString("Test_Mode_ComponentStress");
                
            }
            catch(Exception e){
            }
            
 
            testModes = new Option[4];
            // The placeholder has the same value and label. The other values stay in English
            // whatever the locale.
            testModes[0] = new Option(test_def, test_def);            
            testModes[1] = new Option("Online Stress", test_spec);
            testModes[2] = new Option("System Exerciser", test_func);
            testModes[3] = new Option("Component Stress", test_rel);
        }
        return testModes;
    }

     /**
     * Returns the session type.
     *
     * @return the session types.
     */
    public Option[] getSessionTypes() {
        ResourceBundle rb = ResourceBundle.getBundle("ResourceBundle.Messages");
        if (sessionTypes == null) {
            //Adding session types, falling back to defaults if not in the bundle.
            String session_gen = "Generic";
            String session_host = "Host Specific";
            
            try{
                session_gen = rb.getString("Session_Generic");
                session_host = rb.getString("Session_HostSpecific");                
            }
            catch(Exception e){
            }
 
            
            sessionTypes = new Option[2];
            sessionTypes[0] = new Option("Generic", session_gen);            
            sessionTypes[1] = new Option("Host Specific", session_host);
        }
        return sessionTypes;
    }
    
    
    /**
     * Returns the host session commands.
     *
     * @return the host session commands.
     */
    public Option[] getHostSessionCommands() {
        if (hostSessionCommands == null) {
        
            //Default value shown as the title of the drop down.
            String test_def =  "    ----    "; 
            String ses_load = LOAD_SESSION;
            String ses_reset = RESET_SESSION;
            String ses_save = SAVE_SESSION;
            String ses_delete = DELETE_SESSION;
            String ses_list = LIST_SESSIONS;
            try{
                ResourceBundle rb = ResourceBundle.getBundle("ResourceBundle.Messages");
                ses_load=rb.getString("Test_Session_LoadSession");
                ses_reset=rb.getString("Test_Session_ResetSession");
                ses_save=rb.getString("Test_Session_SaveSession");
                ses_delete=rb.getString("Test_Session_DeleteSession");
                ses_list =rb.getString("Test_Session_ListSessions");
            }
            catch(Exception e){
            }


            // Entry 0 is the placeholder title, and entries 1 to 5 carry the command constants as
            // values.
            hostSessionCommands = new Option[6];
            hostSessionCommands[0] = new Option(test_def, test_def);           
            hostSessionCommands[1] = new Option(LOAD_SESSION, ses_load );
            hostSessionCommands[2] = new Option(RESET_SESSION, ses_reset);
            hostSessionCommands[3] = new Option(SAVE_SESSION, ses_save);
            hostSessionCommands[4] = new Option(DELETE_SESSION, ses_delete); 
            hostSessionCommands[5] = new Option(LIST_SESSIONS, ses_list);
        }
        return hostSessionCommands;
    }

    /**
     * Returns the host session command.
     *
     * @return the host session command.
     */
    public String getHostSessionCommand() {
        return hostSessionCommand;
    }    

    /**
     * Sets the host session command.
     *
     * @param session command to be set
     */
    public void setHostSessionCommand(String hostSessionCommand) {
        this.hostSessionCommand = hostSessionCommand;
    }
    
    /**
     * Reset the host session command.
     */
    public void resetHostSessionCommand() {
        // testMode is set back to null, so a test mode must be chosen again before the next load
        // or save.
        this.hostSessionCommand = "";
        this.testMode = null;
        hostSessionName = "";
        setChkboxValue(null);
    } 
    
    /**
     * Returns the test mode.
     *
     * @return the test mode.
     */
    public String getTestMode() {
        // This always returns the placeholder. The mode chosen through setTestMode is kept only in
        // testMode.
        return defaultTestMode;
    }
    
    /**
     * Sets the test mode.
     *
     * @param test mode to be set
     */
    public void setTestMode(String testMode) {
        this.testMode=testMode;
    }

    /**
        * Executes the host session commands.
        *
        * @return the destination page to navigate to after processing is complete.
     */     
    public String executeHostSessionCommand() {            
        System.out.println("hostSessionName"+String.valueOf(this.hostSessionName)+".");
        System.out.println("testMode"+String.valueOf(this.testMode)+".");
        // Load and delete pick a name from the saved sessions; the other commands take a typed
        // name. Either way the page stays open with an error.
        if ("".equals(hostSessionName)) {//session name is not specified
            if (LOAD_SESSION.equals(hostSessionCommand)
            	|| DELETE_SESSION.equals(hostSessionCommand)  ) {
                setAlert("Please select session name","error",
                "Unable to execute the " + hostSessionCommand + " command without session name ");            	
            } else {
                setAlert("Please provide session name","error",
                "Unable to execute the " + hostSessionCommand + " command without session name ");
	        } 
	        return null;
        } else {
            try {
            	String hostName = getHostName();
                if (LOAD_SESSION.equals(hostSessionCommand)) {
			        // testMode must have been set since the last reset. The placeholder is sent as
			        // a null mode.
			        if(testMode.equalsIgnoreCase(defaultTestMode))
			            serverAdapter.loadSession(sessionId, hostName,null,hostSessionName);
                    else
                        serverAdapter.loadSession(sessionId, hostName,testMode,hostSessionName);           
                    //update logical test tree when loading session                    
			        this.logicalTestBean.showLogicalTests(false); 
	            } else if (SAVE_SESSION.equals(hostSessionCommand)) {
                    boolean overWrite = false; 
                    // Reads the overwrite group's first selected value. Boolean.valueOf gives true
                    // only for "true", ignoring case.
                    ArrayList overwriteSelection = Checkbox.getSelected("chkBoxOverWrtGroup");
                    if(overwriteSelection !=null){
                        System.out.println("String VALUE OF SESSION OVERWRITE CHECKBOX: " +overwriteSelection.get(0));
                        setChkboxValue(Boolean.valueOf(overwriteSelection.get(0).toString()));
                    }
                    if(getChkboxValue() != null){
							// chkboxValue keeps the last choice until resetHostSessionCommand
							// clears it, so a later save without a selection reuses it.
							overWrite = getChkboxValue();
					}
					if(testMode.equalsIgnoreCase(defaultTestMode))
                        serverAdapter.saveSession(sessionId, hostName, overWrite,null, sessionType, hostSessionName);
                    else
                        serverAdapter.saveSession(sessionId, hostName, overWrite,testMode, sessionType, hostSessionName);
                } else if (DELETE_SESSION.equals(hostSessionCommand)) {
                    serverAdapter.deleteSession(sessionId, hostName, hostSessionName);                                    
                } else if (RESET_SESSION.equals(hostSessionCommand)) {
                    serverAdapter.resetSession(sessionId, hostName);
                }  
                //alert will display at html page when value is not null  
                resetAlert();
                resetHostSessionCommand();
        		// The window is closed only on success. Alert and command are cleared first so the
        		// next use starts clean.
        		return "windowclose";
            } catch (Exception e) {
	            log.error("Error on executing the " + hostSessionCommand +" command : " + e);
                setAlert("Error on executing the " + hostSessionCommand + " command",
                    "error","Unable to execute the " + hostSessionCommand
                            + " command : "  + e.getMessage());
	        }                
            finally{
                // Runs on success and on failure, so a retry needs the session name entered again.
                resetHostSessionName();
            }              
        }
        return null;              
   }  
    
   /**
     * Cancel the host session commands.
     *
     * @return the destination page to navigate to after processing is complete.
     */   
    public String cancelHostSessionCommand() {
        //reset the alert message
        resetAlert();              
        resetHostSessionCommand(); 
        resetHostSessionName();
        return "windowclose";
   }  
    
    /**
     * Retrieves and returns the names of the sessions saved on the host.
     *
     * @return the session names.
     */
    public Option[] getHostSessions() {
	    // This asks the server on every call. A null list or an error gives an empty array, with
	    // an alert in the error case.
	    try {
        	String hostName = getHostName();
            List hostSessionNames = serverAdapter.listSessions(sessionId, hostName);
            if (hostSessionNames == null) {
	        	return new Option[0];
            }
	        int hostSessionNamesSize = hostSessionNames.size();
	        Option[] hostSessionNamesOpt = new Option[hostSessionNamesSize];
    	    for(int i = 0; i < hostSessionNamesSize; i++) {
	    	    // Entries must be Strings. Each name is both value and label.
	    	    String name = (String) hostSessionNames.get(i);
	        	hostSessionNamesOpt[i] = new Option (name,name);                
    	    }
        	return hostSessionNamesOpt;
        } catch (Exception e) {
	        log.error("Error on executing the " + LIST_SESSIONS +" command : " + e);
            setAlert("Error on executing the " + LIST_SESSIONS + " command", "error",                    "Unable to execute the " + LIST_SESSIONS + " command. " 
            + e.getMessage());
	        return new Option[0];
	   } 
    }   
 
    /**
     * Returns the host session name.
     *
     * @return the host session name.
     */
    public String getHostSessionName() {
        return hostSessionName;
    }    

    /**
     * Sets the host session name.
     *
     * @param session name to be set
     */
    public void setHostSessionName(String hostSessionName) {
        this.hostSessionName = hostSessionName;
    }

   /**
     * Reset the host session name.
     *
     */
    public void resetHostSessionName() {
        hostSessionName ="";
    }  

    //Alert message and Alert Type from here.
    /**
     * Set an alert message to display to the user.
     *
     * @param summary the short description of the message.
     * @param type    the severity of the message:
     *                "info", "warning", "success" or "error".
     * @param detail the detailed description of the message.
     */
    public void setAlert(String summary, String type, String detail) {
        setAlertSummary(summary);
        setAlertDetail(detail);
        setAlertType(type);
    }

    /**
     * Reset an alert message to display to the user.
     */
    public void resetAlert() {
        setAlertSummary(null);
        setAlertDetail(null);
        setAlertType(null);
    }

    public String getAlertDetail() {
        return alertDetail;
    }

    public void setAlertDetail(String alertDetail) {
        this.alertDetail = alertDetail;
    }

    public String getAlertType() {
        return alertType;
    }

    public void setAlertType(String alertType) {
        this.alertType = alertType;
    }

    public String getAlertSummary() {
        return alertSummary;
    }   
    
    public void setAlertSummary(String alertSummary) {
        this.alertSummary = alertSummary;
    }

     /**
      * Returns null when no LogicalTestBean is in the session.
      */
     public String getHostName() {
	    String hostName = null;
		LogicalTestBean logicalTest = getLogicalTestBean();
		if (logicalTest != null) {		
	    	hostName = logicalTest.getHostName();
	    }
		return hostName;
	  }

	  public LogicalTestBean getLogicalTestBean() {
	    // The lookup is cached once found. A null result is retried on the next call.
	    if (logicalTestBean == null) {
          FacesContext fc = FacesContext.getCurrentInstance();
          logicalTestBean = (LogicalTestBean) fc.getApplication()
            .createValueBinding("#{sessionScope['LogicalTestBean']}")
            .getValue(fc);
      }
	    return this.logicalTestBean;
	  }

	  public Boolean getChkboxValue() {
					return chkboxValue;
	  }

	public void setChkboxValue(Boolean chkboxValue) {
					this.chkboxValue = chkboxValue;
	  }
    public String getSessionType() {
        // This always returns the placeholder. The type chosen through setSessionType is kept in
        // sessionType and passed to saveSession.
        return defaultSessionType;
    }

    public void setSessionType(String sessionType) {
        this.sessionType = sessionType;
    }

}
