/*
 * Loads the test options of one host, either the global set or one logical test's set, from a
 * server adapter. It builds a JSF property sheet with one row per option and reads the edited
 * values back into the same option objects before sending them to the server. getGlobalOptions and
 * getLTOptions take hostName and testName from the request, fill the shared options list and call
 * fillPropertySheet. setGlobalOptions and setLTOptions call updateOptions, which walks that sheet
 * and matches each row to its option by label, so a fetch must come before any save. Device-list
 * options can instead appear as a device table backed by deviceArrList. doEnableDevice and
 * doDisableDevice change the device states, and updateOptions writes them back while tableState is
 * true.
 */
package com.sun.sunvts.bui.bean;

import com.sun.deg.sunvts.data.CompositeTypeOption;
import com.sun.deg.sunvts.data.Device;
import com.sun.deg.sunvts.data.LTOption;
import com.sun.deg.sunvts.data.SimpleTypeOption;
import com.sun.deg.sunvts.ms.ServerAdapter;
import com.sun.sunvts.bui.util.table.Group;
import com.sun.web.ui.component.Checkbox;
import com.sun.web.ui.component.CheckboxGroup;
import com.sun.web.ui.component.Property;
import com.sun.web.ui.component.PropertySheet;
import com.sun.web.ui.component.PropertySheetSection;
import com.sun.web.ui.component.RadioButton;
import com.sun.web.ui.component.RadioButtonGroup;
import com.sun.web.ui.component.TableRowGroup;
import com.sun.web.ui.component.TextField;
import com.sun.web.ui.model.Option;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.faces.application.Application;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
	The backing bean class for the logical test options screen.
	It fetches and displays the test options for the logical tests.
*/

public class LTOptionBean {
	
	/**
	 * One logger is shared by every instance of the bean.
	 */
	protected static final Log log = LogFactory.getLog(LTOptionBean.class);
	
	//server adapter for accessing MS
	private	ServerAdapter		serverAdapter = new ServerAdapter();

	//String for session ID
	private String		sessionId 	= null;
	
	//Java Object for the propertySheet
	private PropertySheet	propSheet	= null;
	
	//String for setting message
	private String	message			= null;
	
	//String for the alert type
	private String	alertType		= null;	
	
	//String for the alert summary
	private String	summary			= null;
	
	//String for the host name
	private String hostName			= null;
	
	//String for the logical test name
	private String testName	= null;
	
	//Object of the list
	private List options	= new ArrayList();
	
    /**
     * Table model for the device table, built by getDevicesGroup from a device-list option's
     * range. fillPropertySheet resets it to null on each pass, and doEnableDevice and
     * doDisableDevice rebuild it after changing device states.
     */
    private Group deviceGroup=null;
    /**
     * Session-scoped bean that getLogicalTestBeanInstance fills lazily; the fetch methods use it
     * to reset the session timeout counter.
     */
    LogicalTestBean logicalTestBean; 
    
    public static final String                CHECKBOX_ID = "select";
    /**
     * Created lazily by getTablerowGroup, which also refreshes its source data from deviceGroup on
     * every call.
     */
    private TableRowGroup tablerowGroup=null;
    /**
     * Device objects in the order of the option's range. The checkbox selections in doEnableDevice
     * and doDisableDevice are parsed as indexes into this list, and updateOptions reads each
     * device's state from it.
     */
    ArrayList deviceArrList=null;
    
    /**
     * Holds the name of the device-list option; the page uses it as the heading of the device
     * table.
     */
    private String deviceTableHeader = null;
    // table state to indicate if this table is to be shown or not
    private boolean tableState=false;
	

	/**
	Constructor
	*/
	public LTOptionBean(){
	        // The bean assumes a session already exists: getSession(false) does not create one and
	        // returns null when there is none, and the next statement dereferences the result.
	        FacesContext context = FacesContext.getCurrentInstance();
	        HttpSession session = (HttpSession) context.getExternalContext().
	                getSession(false);
	        // The session id is captured once at construction and passed to every server adapter
	        // call this bean makes.
	        sessionId=session.getId();
	}

	/**
	Get hold of LogicalTestBean object from current instance.
	*/
	public void getLogicalTestBeanInstance(){  
		// Returning early caches the lookup, so the binding is resolved at most once for each bean
		// instance.
		if(logicalTestBean!=null){
			return;
		}
        FacesContext context = FacesContext.getCurrentInstance();
        Application application = context.getApplication();
        // Looks up the LogicalTestBean stored under that key in session scope. Callers use the
        // result at once, so that bean must already be in the session.
        ValueBinding binding = application.createValueBinding(
        					"#{sessionScope['LogicalTestBean']}");
        logicalTestBean=(LogicalTestBean)binding.getValue(context);
	}
	
	/**
	ProperySheet getter
	*/
	public PropertySheet getPropSheet() {
		return propSheet;
	}
	
	/**
	ProperySheet setter
	*/
	public void setPropSheet(PropertySheet propSheet) {
		this.propSheet = propSheet;
	}
	
	/**
	This function fetches the global options from server and calls fillPropertySheet, so that the UI Object will be filles with data.
	*/
	public String getGlobalOptions(){	
			// Each fetch resets the logical test bean's session timeout counter before any server
			// work.
			getLogicalTestBeanInstance();
			logicalTestBean.resetSessionTimeoutCounter();
			
	        FacesContext context = FacesContext.getCurrentInstance();
    	    Map requestMap = context.getExternalContext().getRequestParameterMap();
            // hostName comes from the "hostName" request parameter. It stays in the bean for the
            // later set call and for the device lookups made while filling the sheet.
            setHostName((String)requestMap.get("hostName"));
		
			try {
				log.debug("Executing getGlobalOptions for the host:"+getHostName());
				// The reply is cast to ArrayList, so any other list type raises a
				// ClassCastException, which the catch below turns into an error alert.
				setOptions((ArrayList)serverAdapter.getGlobalOptions(sessionId,getHostName()));
				setTableState(false);
				fillPropertySheet();				
			}catch(Exception exc) {
				log.error("Error on getting the global test options :"+exc);
				exc.printStackTrace();				
				// On failure the outcome is still showGlobalOptions, so the same page shows the
				// alert. The options and sheet that were loaded before are left as they were.
				setAlert("Error on getting the global test options.","error","Unable to get the global test options: "+exc.getMessage());		
			}
		return "showGlobalOptions";
	}
	
	/**
	This function fetches the logical test options from server and calls fillPropertySheet, so that the UI Object will be filles with data.
	*/
	public String getLTOptions(){		

			getLogicalTestBeanInstance();		
			logicalTestBean.resetSessionTimeoutCounter();
            FacesContext context = FacesContext.getCurrentInstance();
    	    Map requestMap = context.getExternalContext().getRequestParameterMap();
            setHostName((String)requestMap.get("hostName"));	
    	    requestMap = context.getExternalContext().getRequestParameterMap();
            // testName selects the logical test. Together with hostName it is passed to the set
            // call, to isDeviceOptExist and to the per-device lookups in getDevicesGroup.
            setTestName((String)requestMap.get("testName"));            			

			try {
				log.debug("Executing getLTOptions for the test: "+getTestName()+" on the host:"+getHostName());				
				setOptions((ArrayList)serverAdapter.getTestOptions(sessionId,getHostName(),getTestName()));
				fillPropertySheet();				
			}catch(Exception exc) {
				log.error("Error on getting the LT Options:"+exc);
				exc.printStackTrace();				
				// As with the global fetch, a failure keeps the showLTOptions outcome and reports
				// the error through the alert fields.
				setAlert("Error on getting the LT Options.","error","Unable to get the LT Options: "+exc.getMessage());		
			}
		return "showLTOptions";
	}
	
	/**
	Fill the data to be displayed
	*/
	public String fillLTOptions(){
		// Rebuilds the sheet from the options list held in memory without fetching the list again.
		// Edits that updateOptions has not yet written into the options are therefore discarded,
		// and the device table is rebuilt through getDevicesGroup.
		fillPropertySheet();
		return "showLTOptions";
	}
	
	
	/**
		Method to check if option is single type or composite type
		and fill the UI Object with data.
	*/
	private void fillPropertySheet(){
			 //Cleare the message string
			 setAlert(null,null,null);
			 // The device table is hidden and its group cleared, so the table appears only if this
			 // pass meets a type 1 option for a test that has device options.
			 setTableState(false);
			 CheckboxGroup checkBoxGroup	= null;
			 Checkbox checkBox				= null;
			 setDeviceGroup(null);
			 // A new sheet is built on every call. Its id and the section id below become part of
			 // the client ids that the composite onclick scripts rely on.
			 propSheet = new PropertySheet();
			 propSheet.setId("LTPropSheet");
			 PropertySheetSection psSection = new PropertySheetSection();
			 psSection.setId("propSheetSection");	
			
			 Iterator itrOptions = getOptions().iterator();
			 log.debug("The Size of the List of Options :"+getOptions().size());
			 
			 //INITIALIZE THe VALUE STRING
			 String optionValue=null; 
			 Property prop =null;
			 // idCount advances once for every option in list order, starting at 1, whether simple
			 // or composite and whether rendered or not. The third option, for example, gets ids
			 // such as prop3, rb3 or tf3.
			 int idCount=0;
			 while(itrOptions.hasNext()) {
			
						idCount++;
					    LTOption tempLTOption = (LTOption)itrOptions.next();
			
						//check for SimpleTypeOption
						if(tempLTOption instanceof com.sun.deg.sunvts.data.SimpleTypeOption){
			
	                		//Reset the checkbox object
	                		checkBox			= null;
	                		
	                		// Every branch below reads getValue()[0] or the range, so a simple
	                		// option must carry at least one value, and the numeric types need a
	                		// range of at least two entries.
	                		SimpleTypeOption simpleOption = (SimpleTypeOption)tempLTOption;
	                		log.debug("SimpleTypeOption: "+tempLTOption.getName()+"  "+tempLTOption.getType()+"  "+tempLTOption.getValue());
	                		
	                		//create a Property for the simple option
		                	prop = new Property();				
		                	// Simple option ids take the form "prop" plus the position, for
		                	// example "prop2".
		                	prop.setId("prop"+String.valueOf(idCount));                        				                        	
							// set the label and inline help, if there.
							prop.setLabel(getPropertyLabel(simpleOption));
							// Help text is set only when it is non-blank after trimming.
							if (simpleOption.getInLineHelp() != null && !"".equals(simpleOption.getInLineHelp().trim()))
								prop.setHelpText(simpleOption.getInLineHelp());
		                        
	                		// type 1 (group) options of a test with device options are shown in the device table
	                		if((tempLTOption.getType()== 1)
	                			&& isDeviceOptExist()) { 
	                				String []deviceNamesRange, selected;
	                				// For a type 1 option of a test with device options, the range
	                				// lists every device and the value lists the selected ones.
	                				// The Property built above is not added to the section, so
	                				// updateOptions never visits it and instead rebuilds this
	                				// option's value from deviceArrList. isDeviceOptExist is asked
	                				// again for every type 1 option.
	                				deviceNamesRange = simpleOption.getRange();
	                				selected = simpleOption.getValue();
	                				deviceGroup = getDevicesGroup(deviceNamesRange, selected);
	                				if(deviceGroup!=null){
	                					// Setting tableState makes the page show the device table
	                					// and tells updateOptions to write the device selection
	                					// back. The option's name becomes the table heading.
	                					setTableState(true);
	                					setDeviceTableHeader(tempLTOption.getName());
	                				} 
	                		}else{
		                		// Type codes 0 to 5 each get one input component. A type outside
		                		// that range still adds the Property, with only its label and
		                		// help.
		                		switch(tempLTOption.getType())
		                		{
		                			case 0: {		                				    
		                					 // radio button group
		                					 log.debug("RadioBuTTON");
											 // Builds a radio button group whose items come from
											 // the range. The first entry of the value array
											 // preselects one of them.
											 RadioButtonGroup propRB = new RadioButtonGroup();                     
											 propRB.setId("rbg"+String.valueOf(idCount));
											
									 		 String[] range = simpleOption.getRange();
											 Option[] optionsRB = new Option[range.length];						
										     for(int i = 0; i < range.length;i++)
						                     {
								        		 optionsRB[i] = new Option(range[i]);
						                     }
							 		    	
											String[] value = simpleOption.getValue();							
												optionValue = new String(value[0]);			                  		

				                      		propRB.setItems(optionsRB);
				                      		propRB.setValue(optionValue);		                      		
				                      		prop.getChildren().add(propRB);
		                  				 }
		                  			break;
		                  			case 1:
		                  					// checkbox or checkbox group
		                  					if(simpleOption.getRange()== null){
			                  					 log.debug("CheckBox");
		                   						checkBox = new Checkbox();
			                  					checkBox.setId("cb"+String.valueOf(idCount));										
			                  					
			                  					String s[] = simpleOption.getValue();
			                   					if((s[0].trim()).equalsIgnoreCase("Enable")){
			                   						checkBox.setValue(new Boolean(true));
			                   					}else{
			                   						checkBox.setValue(new Boolean(false));
			                   					}
			                  					prop.getChildren().add(checkBox);
			                  					
		                  					}else{
			                  					 log.debug("CheckBoxGroup");		                  					
									    		 // With a range, type 1 becomes a checkbox group. Its
									    		 // items come from the range, and the whole value
									    		 // array is passed as the selected values.
									    		 checkBoxGroup = new CheckboxGroup();
											     checkBoxGroup.setId("cbg"+String.valueOf(idCount));
									    	     			 
									    	     String[] range = simpleOption.getRange();
												 Option[] optionsCB = new Option[range.length];
			
										    	 for(int i = 0; i < range.length;i++)
						                         {
											    	optionsCB[i] = new Option(range[i]);
						                         }
						               			 String[] value = simpleOption.getValue();
			
												 checkBoxGroup.setItems(optionsCB);												
						                   		 checkBoxGroup.setValue(value);
						                   		 prop.getChildren().add(checkBoxGroup);
		                  					}		                  				
		                  			
							    	break;
							    	
							    	case 2:{		                  					
			                  					 log.debug("TEXT Boolean");																			 
				                      			 // Types 2 and 3 build the same required text field,
				                      			 // prefilled with the first value; the two cases
				                      			 // differ only in their log line.
				                      			 TextField tf = new TextField();
						             	         tf.setId("tf"+String.valueOf(idCount));
						             	         tf.setRequired(true);						             	         
						             	         optionValue = new String(simpleOption.getValue()[0]);          		
								    	      	 tf.setValue(optionValue);									
			                  					 prop.getChildren().add(tf);	                  						 							    	     
							    	}							     
			                    break;
							    
							    case 3:{		                  					
			                  					 log.debug("TEXT String");																			 
				                      			 TextField tf = new TextField();
						             	         tf.setId("tf"+String.valueOf(idCount));
						             	         tf.setRequired(true);						             	         
						             	         optionValue = new String(simpleOption.getValue()[0]);                 	         						    	     			             	  
								    	      	 tf.setValue(optionValue);									
			                  					 prop.getChildren().add(tf);	                  						 							    	     
							    	}							     
			                    break;			                  			
			                    
			                    case 4:{		                  					
			                  					 log.debug("TEXT Numeric");							    	    
			                  					 TextField tf = new TextField();
			                  					 tf.setId("tf"+String.valueOf(idCount));	                  					
			                  					 // Types 4 and 5 size the field from the length of
			                  					 // the range's upper bound; a range of {"0","65535"}
			                  					 // allows five characters. Neither field is marked
			                  					 // required, and only type 4 gets numeric validation
			                  					 // in updateOptions.
			                  					 tf.setMaxLength(simpleOption.getRange()[1].length());
			                  					 tf.setColumns(simpleOption.getRange()[1].length());	                  																							             	         
								    	      	 optionValue = new String(simpleOption.getValue()[0]);  
			                  					 tf.setValue(optionValue);									
			                  					 prop.getChildren().add(tf);	                  						 							    	     
								    	}							     
				                    break;
				                    
				                case 5:{		                  					
			                  					 log.debug("TEXT Double");
							    	     		 TextField tf = new TextField();
			                  					 tf.setId("tf"+String.valueOf(idCount));
			                  					 // Type 5 uses the same sizing as type 4, but
			                  					 // updateOptions stores its text without a range
			                  					 // check.
			                  					 tf.setMaxLength(simpleOption.getRange()[1].length());
			                  					 tf.setColumns(simpleOption.getRange()[1].length());			                  								             	         
								    	      	 optionValue = new String(simpleOption.getValue()[0]);          		
								    	     	 tf.setValue(optionValue);									
			                  					 prop.getChildren().add(tf);	                  						 							    	     
								    	} 
			                    break;	                    					                			                    		
							}		
	                   		// Each simple option that is not shown as the device table is added to
	                   		// the section in list order.
	                   		psSection.getChildren().add(prop);
	              		} // END ELSE FOR SIMPLE TYPE OPTIONS
		       } // end instanceof simple option
	
						//if instance of Composite
					if(tempLTOption instanceof com.sun.deg.sunvts.data.CompositeTypeOption){
		
							//create the two radio button properties of the composite option
						CompositeTypeOption cmpOption = (CompositeTypeOption)tempLTOption;
						// A composite option is rendered only when it has exactly two nested
						// options. Otherwise it produces no rows, although its position still used
						// up one idCount value.
						List li=cmpOption.getNestedOptionsList();
						if(li!=null && li.size()==2){
							// These scripts address the two composite rows by client ids made from
							// the option's position, as for simple options, so they depend on the
							// form id form_out and on the sheet and section ids LTPropSheet and
							// propSheetSection set above. Renaming any of them silently stops the
							// two radio buttons from toggling each other.
							String onclickStr1 =
								"document.getElementById('form_out:LTPropSheet:propSheetSection:prop"+idCount+"_2:rb"+idCount+"_2').checked=false;"+
															   "document.getElementById('form_out:LTPropSheet:propSheetSection:prop"+idCount+"_1:rb"+idCount+"_1').checked=true;";
							
							// The mirror script selects the second row's radio button and clears
							// the first.
							String onclickStr2 =
								"document.getElementById('form_out:LTPropSheet:propSheetSection:prop"+idCount+"_1:rb"+idCount+"_1').checked=false;"+
								 							   "document.getElementById('form_out:LTPropSheet:propSheetSection:prop"+idCount+"_2:rb"+idCount+"_2').checked=true;";
							// valList[0] names the nested option currently chosen; both rows
							// compare their nested option's name against it.
							String []valList = cmpOption.getValue();								 
							
							// First row: with idCount 5 the ids are prop5_1, rb5_1 and tf5_1. Both
							// rows give their radio button the composite's name, so the browser
							// treats the two as one group.
							SimpleTypeOption cmpOption0 = (SimpleTypeOption)li.get(0);
							prop = getCompositeProperty(cmpOption0, "prop"+idCount+"_1", "rb"+idCount+"_1", 
													cmpOption.getName(), "tf"+idCount+"_1", valList[0], onclickStr1);
							// Only the first row carries the composite's label, with unit. Its
							// help text comes from the first nested option.
							prop.setLabel(getPropertyLabel(cmpOption));
							if (cmpOption0.getInLineHelp() != null && 
									!"".equals(cmpOption0.getInLineHelp().trim()))
								prop.setHelpText(cmpOption0.getInLineHelp());
							psSection.getChildren().add(prop);							
							
							
							SimpleTypeOption cmpOption1 = (SimpleTypeOption)li.get(1);
							prop = getCompositeProperty(cmpOption1, "prop"+idCount+"_2", "rb"+idCount+"_2", 
													cmpOption.getName(), "tf"+idCount+"_2", valList[0], onclickStr2);
							// Help for the second row is the second nested option's help alone, or
							// the composite's help alone, or both joined when both are non-blank.
							// Help "A" and "B" gives "AB", and nothing is set when both are blank.
							if (cmpOption1.getInLineHelp() != null && !"".equals(cmpOption1.getInLineHelp().trim()) &&
									(cmpOption.getInLineHelp() == null || "".equals(cmpOption.getInLineHelp().trim())))
								prop.setHelpText(cmpOption1.getInLineHelp());
							else if ((cmpOption1.getInLineHelp() == null || "".equals(cmpOption1.getInLineHelp().trim())) &&
									cmpOption.getInLineHelp() != null && !"".equals(cmpOption.getInLineHelp().trim()))
								prop.setHelpText(cmpOption.getInLineHelp());
							else{
								if (cmpOption1.getInLineHelp() != null && !"".equals(cmpOption1.getInLineHelp().trim()) &&
										cmpOption.getInLineHelp() != null && !"".equals(cmpOption.getInLineHelp().trim())) 
									prop.setHelpText(cmpOption1.getInLineHelp()+cmpOption.getInLineHelp());
							}
							
							psSection.getChildren().add(prop);
						}
					} //END INSTANCEOF COMPOSITE   
		  	 }
			 
			 // The sheet has a single section. updateOptions casts every child of the sheet to
			 // PropertySheetSection, so it depends on this layout.
			 propSheet.getChildren().add(psSection);								
	}
	
	/**
	 * This method provides property to hold composite options
	 */
	private Property getCompositeProperty(SimpleTypeOption so, String propId,
						String radioButtonId, String radioName, String txtFieldId, 
							String currValue, String onclickStr)
	{
			// Builds one composite row: a radio button and a text field that share the onclick
			// script, so clicking either one selects this row.
			Property prop = new Property();
			prop.setId(propId);
			RadioButton rb= new RadioButton();
			rb.setId(radioButtonId);
			rb.setName(radioName);
			rb.setOnClick(onclickStr);
        	// The radio button's value is the nested option's name. It starts selected when
        	// currValue matches that name ignoring case, and updateOptions later compares the
        	// selected value with the nested names.
        	rb.setSelectedValue(so.getName());
        	if(currValue.equalsIgnoreCase(so.getName())){
        		rb.setSelected(so.getName());	        			
        	}
        	else {
        		rb.setSelected(null);
           	}
        	// The radio label is the nested option's label with its unit. updateOptions strips the
        	// unit with getOptionName to recover the name it stores in the composite.
        	rb.setLabel(getPropertyLabel(so));
            
            
        	TextField tf = new TextField();
        	tf.setId(txtFieldId);
        	      	         
        	tf.setOnClick(onclickStr);
        	      	      	      	         
        	// Only the selected row's field is prefilled, with the nested option's first value;
        	// the other row starts empty.
        	if(currValue.equalsIgnoreCase(so.getName()))
        	      tf.setText(so.getValue()[0]);
        	
        	// Sizing uses the length of range[1], so each nested option needs a range of at least
        	// two entries.
        	tf.setMaxLength(so.getRange()[1].length());
        	tf.setColumns(so.getRange()[1].length());	            			            			
							
			prop.getChildren().add(rb);
			prop.getChildren().add(tf);
			
			return prop;		
	}

	/**
	 * This method prepares the name for the property option. 
	 * If the option name has unit value , unit is added to the 
	 * option name in this following format:
	 *		option_Name_value (unit_name)
	 * 
	 * @param option
	 * @return name
	 */
	private String getPropertyLabel(LTOption option)
	{
		// Name "Pass Count" with unit "sec" gives "Pass Count (sec)". A null or blank unit gives
		// the bare name, and a null name with a unit gives null. updateOptions matches rows to
		// options by comparing this label with the Property label, ignoring case.
		String label = option.getName();
		String unit = option.getUnit();
		
		if ((unit == null) || ("".equals(unit.trim())))
			return label;
		else{
			if (label == null)
				return null;
		}
		
		StringBuffer sb = new StringBuffer(50);
		sb.append(label).append(" (").append(unit).append(")");
		return sb.toString();				
	}
	
	/**
	 * This method returns the option name without the unit. 
	 * @param label option_Name_value (unit_name)
	 * @return name the option name option_Name_value
	 */
	private String getOptionName(String label)
	{
		// Reverses getPropertyLabel by cutting at the last " (", so "Pass Count (sec)" gives "Pass
		// Count". A label without " (" is returned unchanged, and null or empty input is returned
		// as is.
		if ((label == null) || ("".equals(label)))
			return label;
		else{
			int index = label.lastIndexOf(" (");
			if (index < 0) return label;
			else return label.substring(0, index);
		}				
	}
	
	/**
		This function Sets the the global test options to the server.
	*/
	public String setGlobalOptions() {
				
		log.debug("Set Global Options Method Executing...");
		try	{
			// tableState is cleared before updateOptions, so the device write-back step is skipped
			// for global options.
			setTableState(false);
			updateOptions();
		}catch(Exception	exc){		
			// An invalid value ends here with an empty outcome. updateOptions has already set the
			// alert that explains the problem.
			return "";
		}
		
		try {			
			// Sends the whole options list, whose objects now hold the edited values.
			serverAdapter.setGlobalOptions(sessionId, getHostName(), getOptions());
			setAlert("Global options set.","success","The global options are set successfully.");
			return "showLTs";
		}catch(Exception exc){
			setAlert("Error on setting the global test options.","error","Unable to set the global  options: "+exc.getMessage());		
			// Logs the alert message that the line above has just stored.
			log.error(getMessage());
			return "showGlobalOptions";
		}					
	}
	
	/**
		This function Sets the the test options for the perticular Logical Test
	*/
	public String setLTOptions() {	
			
		log.debug("Set LT Options Method Executing...");
				
		try	{			
			updateOptions();
		}catch(Exception	exc){
			// The exceptions that updateOptions throws itself carry no message, so this outcome is
			// the string "null", because "" + null gives "null".
			return ""+exc.getMessage();
		}
		
		try {
			// Sends the edited options for the test named by testName on hostName.
			serverAdapter.setTestOptions(sessionId,getHostName(),getTestName(),getOptions());
		}catch(Exception exc){
			log.error("Error on setting the LT Options:"+exc);					
			setAlert("Error on setting the LT Options.","error","Unable to set the LT Options: "+exc.getMessage());		
			return "";
		}
				
		//Get the Application instance		
		FacesContext context = FacesContext.getCurrentInstance();		
		Application application = context.getApplication();		
		//Create a ValueBinding.		
		ValueBinding binding = application.createValueBinding("#{sessionScope['LogicalTestBean']}");		
		// Resolve the variable		
		LogicalTestBean logicalTestBean = (LogicalTestBean)binding.getValue(context);
		// A local variable resolves the session bean again, hiding the field of the same name. Its
		// showLogicalTests result becomes the outcome.
		String outcome= logicalTestBean.showLogicalTests();
		// The success alert is set after showLogicalTests returns, so it is this bean's alert
		// fields that carry it.
		setAlert("Test Options Set.","success","The Test options are set succesfully.");					
		return outcome;		
	}
	
	
	/**
	 * Method to check if the Options as devices
	 */
	private boolean isDeviceOptExist() {
		
		boolean res = false;
		try {
		   // Uses the current hostName and testName. Any server error is logged and counts as
		   // false, so the type 1 option is then rendered as an ordinary checkbox or checkbox
		   // group.
		   res = serverAdapter.isDeviceOptExist(sessionId,getHostName(), getTestName());
		}catch(Exception exc){
			log.error("Error on checking for options for device:"+exc);
		}
		
		return res;
	}	
	
	/**
	 * Reads the values entered in the property sheet back into the options,
	 * validating them; throws an exception after setting an alert when a value is invalid.
	 */
	private void updateOptions()throws Exception{
		//Clear the message String
		setAlert(null,null,null);
		TextField tf					= null;		
		SimpleTypeOption tempSimpleOption = null;
		CompositeTypeOption tempCompOption= null;
		SimpleTypeOption tempSimpleOptionComp = null;		
		
		/*
		* Get the children of PropertySheet
		*/
		log.debug("get children of propSheet..");
		// Expects the layout built by fillPropertySheet: the sheet's children are sections, and
		// each section's children are Property components.
		List	listProp		= propSheet.getChildren();	
		log.debug("iterator for children of propSheet...");
		Iterator itrPropSheet	= listProp.iterator();
			
		while(itrPropSheet.hasNext()){
				log.debug("Entered loop to scan propSheet children elements _ itrPropSheet.hasNext() ...");
				List tmpList;
				PropertySheetSection propSheetSec = (PropertySheetSection)itrPropSheet.next();
				tmpList = propSheetSec.getChildren();
				
				Iterator itrPropSheetSec		= tmpList.iterator();
				UIComponent prop=null;
					while(itrPropSheetSec.hasNext()){
					
						prop =  (UIComponent)itrPropSheetSec.next();
							
							log.debug("The Prop1 Child Count"+ ((Property)prop).getChildCount());
							log.debug("The Prop1 Child Count"+ ((Property)prop).getChildren());
						// A composite row has two children, its radio button and text field, while
						// a simple row has exactly one input, so the child count tells them apart.
						if( ((Property)prop).getChildCount() > 1 ) {
									log.debug("Composite type Options found......");									
									RadioButton rb=null;
									ArrayList compChildList = (ArrayList)((Property)prop).getChildren();
									UIComponent uic = (UIComponent)compChildList.get(0);
										// Both composite rows are visited. Only a row whose radio
										// button reports a selected value matching a nested
										// option's name changes anything.
										if(uic instanceof RadioButton ) {
												log.debug("Found Radio button");
												rb = (RadioButton)uic;
												System.out.println("rb found = " + rb.getId() + " selected value = "+ rb.getSelectedValue() + " selected = " + rb.getSelected() );
												
												tf = null;
												uic = (UIComponent)compChildList.get(1);
												
												if (uic instanceof TextField){
														tf = (TextField)uic;
													
												}												
												tempSimpleOptionComp = null;												
												// Searches the nested options of every composite for
												// a name equal to the selected radio value, ignoring
												// case. If two composites share a nested option
												// name, the same row updates both.
												Iterator itrOp = getOptions().iterator();												
												while(itrOp.hasNext()){
													LTOption ltOptNew = (LTOption)itrOp.next();
													if (ltOptNew instanceof CompositeTypeOption){
														 tempCompOption = (CompositeTypeOption)ltOptNew;
														
														Iterator itrNested = tempCompOption.getNestedOptionsList().iterator();
														
														while(itrNested.hasNext()){
															tempSimpleOptionComp = (SimpleTypeOption)itrNested.next();
															if((rb.getSelected()!=null) && (tempSimpleOptionComp.getName().equalsIgnoreCase((rb.getSelected().toString())))){	
			                 										log.debug("Radio button selected = simpleType option name from iterator......" +
			                 											"tf.getValue()---------->"+tf.getValue()+tf.getText());
			                 										Object o = tf.getValue();
			                 										// The selected row's text must be non-empty. An
			                 										// empty field sets a warning alert and throws.
			                 										if (o != null && (((String)o).length() != 0)){
			                 											// type 4 is a numeric text option
			                 											if (tempSimpleOptionComp.getType() == 4) {
				                 											// The == comparisons work because
				                 											// validateNumericTextField returns string literals,
				                 											// which Java interns. Returning a string built at
				                 											// run time would make both tests fail and let any
				                 											// value through.
				                 											String res = validateNumericTextField(tempSimpleOptionComp, tf);
				                 											if(res=="OutOfRange"){
				                 												log.error("out of range");		                 											
				                 												setAlert("TextBox for "+rb.getSelected()+" has Out of Range Value","warning","Please enter valid value in the range "+tempSimpleOptionComp.getRange()[0]+" to "+tempSimpleOptionComp.getRange()[1]);
				                 												throw new Exception();
				                 											}
				                 											else if (res=="InvalidValue"){
			                                                        			log.error("Invalid Value");
			                                                        			setAlert("TextBox for "+rb.getSelected()+" has Invalid Value.","warning","Please enter valid value in the range "+tempSimpleOptionComp.getRange()[0]+" to "+tempSimpleOptionComp.getRange()[1]);
			                                                        			throw new Exception();
			                                                			}

			                 											}
	                 													// The nested option gets the typed text. The
	                 													// composite's value becomes the radio label with its
	                 													// unit stripped, so "Pass Count (sec)" stores "Pass
	                 													// Count", which fillPropertySheet reads back as
	                 													// valList[0].
	                 													tempSimpleOptionComp.setValue(new String[]{tf.getValue().toString()});				                 													
		                 												tempCompOption.setValue(new String[]{getOptionName(rb.getLabel())});
		                 												
			                 										}
			                 										else{
			     			                                			log.error("TextBox is Empty");
			     			                                			setAlert("TextBox for "+rb.getSelected()+" is Empty.","warning","Please enter value in the range "+tempSimpleOptionComp.getRange()[0]+" to "+tempSimpleOptionComp.getRange()[1]);
			     			                                			throw new Exception();		                 											
				                 									}
				          									} 
			          								}
		          								}
			          						}						        					
			          					}// END OF IF(uic instanceof RADIO BUTTON)		          																				          			
						}else {
									log.debug("Simple type Options found......");
									// The single child decides the kind of input. The four
									// instanceof tests below are independent, and at most one of
									// them matches.
									Iterator ti = ((Property)prop).getChildren().iterator();																
									UIComponent uic = (UIComponent)ti.next();
										if( uic instanceof RadioButtonGroup) {
											log.debug("found radio buttton group");
											RadioButtonGroup rbg = (RadioButtonGroup)uic;
											log.debug("The Option Selected in the RBG = " + rbg.getValue());
											   Iterator itrOp = getOptions().iterator();
											   while(itrOp.hasNext()){
															LTOption ltOptNew = (LTOption)itrOp.next();
															if (ltOptNew instanceof SimpleTypeOption){
																	tempSimpleOption = (SimpleTypeOption)ltOptNew;
																	// Every simple option whose label equals the row
																	// label, ignoring case, is updated. Property label
																	// "Pass Count (sec)" matches an option named "pass
																	// count" with unit "sec".
																	if(getPropertyLabel(tempSimpleOption).equalsIgnoreCase(((Property)prop).getLabel())){
																		// A radio group with no selection sets a warning
																		// alert and throws.
																		if (rbg.getValue() == null){
	                      						    		 							log.error("No radio button is selected");
	                        													setAlert("No Radio Button is selected","warning","Please make your selection ");
	                        													throw new Exception();
		                      						    		 					}
		                      						    		 			tempSimpleOption.setValue(new String[]{rbg.getValue().toString()});
                           							    		 			}
																}
															}// WHILE
                       							}// if(uic instanceof RADIO BUTTON GROUP)
									
										if(uic instanceof TextField ) {
													log.debug("found Text Field");
													tf = (TextField)uic;
													// The text is used for the empty check and the
													// numeric check, while the stored value comes from
													// tf.getValue().
													String tf_value = (String)tf.getText();
													log.debug("The Value in the Text Box = " + tf_value );				                    			   																		
													Iterator itrOp = getOptions().iterator();
													tempSimpleOption = null;
													while(itrOp.hasNext()){
															LTOption ltOptNew = (LTOption)itrOp.next();			                       			       						
				                       			    		if (ltOptNew instanceof SimpleTypeOption){				               							    	    		
				                       											tempSimpleOption = (SimpleTypeOption)ltOptNew;
				                       											if(getPropertyLabel(tempSimpleOption).equalsIgnoreCase(((Property)prop).getLabel())){
		                       																// Validate text input
		                       													   	  log.debug(" Validate text input");
								                                                  // The empty check applies to every text row,
								                                                  // whatever its type.
								                                                  if (tf_value.length() == 0){
								                                                  		log.error("TextBox is Empty");
								                                                  		setAlert("TextBox for "+((Property)prop).getLabel()+" is Empty" ,"warning","Please enter valid value in the range "+tempSimpleOption.getRange()[0]+" to "+tempSimpleOption.getRange()[1]);
								                                                  		throw new Exception();
									                                                }
									                                               // type 4 is a numeric text option
									                                               if (tempSimpleOption.getType() == 4) {
				                       											String res = validateNumericTextField(tempSimpleOption, tf);
				                       											if(res=="OutOfRange"){
				                       												log.error("Out of Range");		                 											
			                 														setAlert("TextBox for "+((Property)prop).getLabel()+" has Out of Range Value","warning","Please enter valid value in the range "+tempSimpleOption.getRange()[0]+" to "+tempSimpleOption.getRange()[1]);
								                											throw new Exception();
			                 													}
	                 															else if(res=="InvalidValue"){	                 											
	                 																log.error("Invalid Value");		                 											
	                 																setAlert("TextBox for "+((Property)prop).getLabel()+" has Invalid Value.","warning","Please enter valid value in the range "+tempSimpleOption.getRange()[0]+" to "+tempSimpleOption.getRange()[1]);
								                                                        			throw new Exception();		                 											
	                 															}
	                 														}				                       											
			                       											// Only text that has passed the checks above reaches
			                       											// this write.
			                       											tempSimpleOption.setValue(new String[]{tf.getValue().toString()});	                       											
			                       											
			                       										}// END OF CONDITION FOR GETLABEL
			                       								}
			                       							}//WHILE
				                       				}// if(uic instanceof TEXT FIELD)
									
									
											if(uic instanceof Checkbox ) {
															log.debug("found Checkbox");
															Checkbox cb = (Checkbox)uic;															
															log.debug("Check Box Selected:"+cb.getSelected());
				                            				Iterator itrOp = getOptions().iterator();
															tempSimpleOption = null;
															while(itrOp.hasNext()){
							                    					LTOption ltOptNew = (LTOption)itrOp.next();			                       			       						
							                       			    		if (ltOptNew instanceof SimpleTypeOption){				               							    	    		
							                       											tempSimpleOption = (SimpleTypeOption)ltOptNew;
							                       											if(getPropertyLabel(tempSimpleOption).equalsIgnoreCase(((Property)prop).getLabel())){		                       												
							                      													String values[] = new String[1];
							                      													// A ticked box stores "Enable" and an unticked one
							                      													// "Disable". The break stops at the first option
							                      													// whose label matches, unlike the other kinds of
							                      													// row.
							                      													if(cb.getSelected().toString().equalsIgnoreCase("true")){							                      														
							                      														values[0] = "Enable";
							                      													}else{					                      													
							                      														values[0] = "Disable"; 
							                      													}					                      													
							                      													tempSimpleOption.setValue(values);
							                      													break;					                       									
							                       										}// END OF CONDITION FOR GETLABEL
							                       								}
							                       							}//WHILE
											 } 
											
											 if( uic instanceof CheckboxGroup) {									 		
								                     	log.debug("found CheckboxGroup");
								                     	CheckboxGroup cbg = (CheckboxGroup)uic; 									                       										        
								                       									
													Iterator itrOp = getOptions().iterator();
													tempSimpleOption = null;
													while(itrOp.hasNext()){
													    	LTOption ltOptNew = (LTOption)itrOp.next();			                       			       						
								                    		if (ltOptNew instanceof SimpleTypeOption){
															tempSimpleOption = (SimpleTypeOption)ltOptNew;
															if(getPropertyLabel(tempSimpleOption).equalsIgnoreCase(((Property)prop).getLabel())){
														
																log.debug("Validate checkbox selections");								                                                                       													                         
								                                // With nothing ticked the option stores the single
								                                // string "Null", for example {"Null"}; otherwise it
								                                // stores the selected item strings.
								                                if(((String[])cbg.getSelected()).length == 0){
							                       					tempSimpleOption.setValue(new String[]{"Null"});	   
							                       				}
							                       				else{
							                       					tempSimpleOption.setValue((String[])cbg.getSelected());
							                       				}
								                           	}
								                        }				                                
								                    }
								            }// END OF IF INSTANCEOF CHECK BOX GROUP
						
									
								 }	 // end of else
					} // end of itrPropShetSec.hasNext 
				} //end of itrPropSheet.hasNext()	
			
			// Runs after the sheet walk, and only while the device table is shown. It updates
			// every simple option whose name contains "Devices" (case-sensitive), and the table
			// row never reached this point.
			if (tableState){
                
                ArrayList SelectedDevicesArrList = new ArrayList();
			    tempSimpleOption = null;
			    Iterator itrOp = getOptions().iterator();
			    while(itrOp.hasNext()){
					LTOption ltOptNew = (LTOption)itrOp.next();			                       			       						
                  	if (ltOptNew instanceof SimpleTypeOption){
                  		tempSimpleOption = (SimpleTypeOption)ltOptNew;
                  		if(tempSimpleOption.getName().contains("Devices")){
                  			/**
                  			* 
                  			* Iterate the ArrayList and get the Names of Devices that are set to true
                  			*/
                  			for(int i=0;i<deviceArrList.size();i++) { 
							    Device deviceObj=(Device)deviceArrList.get(i);
							    if(deviceObj.isDeviceState()){
								    SelectedDevicesArrList.add(deviceObj.getDeviceName());  	
							    }
						    }							    
							
						    if(SelectedDevicesArrList.size() > 0){
					    	/**
					    	 * Converting to String array from Object array and passing the String array to setValue method.
					    	 */
                                Object temp[]= SelectedDevicesArrList.toArray();
                                // The list's Object array is copied into a String array, because
                                // setValue takes String[].
                                String[] convertedArray= new  String[temp.length];
                                for (int i =0; i < temp.length ; i++){
                                	convertedArray[i]= (String)temp[i];
                                }
                                tempSimpleOption.setValue(convertedArray);
						    }
			                    
						    else
						    	tempSimpleOption.setValue(new String[]{"null"});
			                 
                  				}
                  		}//While																			
			    }
			}
			
	}	
	/**
	 * This method for setting the Devices in Device table to basic options 
	 */
	public String doEnableDevice(){
	  	/**
	  	*Clear old message string
	  	*/
	  	setAlert(null,null,null);
		log.debug("enable device exec...");
		deviceGroup.getCheckbox();
		// Reads the selected values of the checkbox group "selectGroup". Each one is parsed as an
		// index into deviceArrList, so "2" refers to the third device.
		ArrayList alist=Checkbox.getSelected("selectGroup");
		log.info("ArrayList containing devices to be enabled "+alist);
		   
		if(alist!=null){
			log.info("ArrayList for devices is not empty");
			
			for(ListIterator li=alist.listIterator();li.hasNext();){
				
				int index= Integer.parseInt((li.next() ).toString());				
				Device devObj=(Device)deviceArrList.get(index);
				log.info("Names of devices to be enabled: " +devObj.getDeviceName());
				// The device is switched on, and set() puts the same object back at its index.
				devObj.setDeviceState(true);				
				deviceArrList.set(index, devObj);
			} 
		    // The group is rebuilt from the updated list, so the table shows the new states.
		    deviceGroup=new Group(deviceArrList);		    					
		}else{
	        // With no selection the states stay as they were, and the current alert message is
	        // logged.
	        log.error("The message is:"+message);	        
		}
		/**
		 * Clean up. Clear the selected CheckBoxes in table
		 */
		if(deviceGroup!=null){ 
			// Clears the table selection, so the next action starts with no rows ticked.
			deviceGroup.getSelect().clear();
		}		
		return "showLTOptions";
	}
	
	/**
	 * This method for setting the Devices in Device table to none
	 */
	public String doDisableDevice(){
	  	/**
	  	*Clear old message string
	  	*/	  	
	  	setAlert(null,null,null);
		log.debug("disable device exec...");

		// Mirror of doEnableDevice, except that the chosen devices are switched off.
		deviceGroup.getCheckbox();
		ArrayList alist=Checkbox.getSelected("selectGroup");
		log.info("ArrayList containing devices to be disabled "+alist);
		   
		if(alist!=null){
			log.info("ArrayList for devices is not empty");
			
			for(ListIterator li=alist.listIterator();li.hasNext();){
				
				int index= Integer.parseInt((li.next() ).toString());				
				Device devObj=(Device)deviceArrList.get(index);
				log.info("Names of devices to be disabled: " +devObj.getDeviceName());
				// Switching a device off takes it out of the names that updateOptions collects for
				// the "Devices" options.
				devObj.setDeviceState(false);				
				deviceArrList.set(index, devObj);
			} 
		    deviceGroup=new Group(deviceArrList);		    					
		}else{
	        log.error("The message is:"+message);	        
		}
		/**
		 * Clean up. Clear the selected CheckBoxes in table
		 */
		if(deviceGroup!=null){ 
			deviceGroup.getSelect().clear();
		}		
		return "showLTOptions";
	}
	
	/**
		This method verifies that the text entered in the textbox for a numeric
		test option is a valid Integer value within the option's range.
	*/
	
	public String validateNumericTextField(SimpleTypeOption opt, TextField tf1) {
		log.debug("Inside Numeric Validation FUNCTION");
		String value =(String) tf1.getText();
		// Both bounds start at 0. If either bound fails to parse, the error is logged and the
		// bounds keep whatever values were parsed up to that point.
		int minValue =0;
		int maxValue =0;
		try		{
				minValue=Integer.parseInt((opt.getRange()[0]));
				maxValue=Integer.parseInt((opt.getRange()[1]));
		}catch(Exception e){log.error(e);}
		
		try	{
			log.debug("Inside try block");
			// The bounds are inclusive: with range {"1","10"}, "10" passes and "11" gives
			// OutOfRange. Text that is not an integer, such as "12.5" or "", gives InvalidValue.
			int intValue=Integer.parseInt(value);
			if((intValue < minValue) || (intValue > maxValue)){
				log.debug("Invalid value in TextBox");
				return "OutOfRange";				
			}		    	
		    }catch(Exception e){
		    	log.error(e);
		    	return "InvalidValue";		    	
		    }		
		// Any other result counts as valid, since callers test only for the two failure strings.
		return "numericTextFieldValidation";
	}
		
	/**
	 * This method for cancel operation
	 * @return Goes to "showLTs"
	 */
	public String cancel(){
	  	/**
	  	*Clear old message string
	  	*/
	  	setAlert(null,null,null);
	  	// Leaves without writing anything; the options remain as last fetched or edited.
	  	return "showLTs";
	}

	/**
	This function Sets the alert params with corresponding paramenters.
	*/
	public void setAlert(String alertObjectSumm, String alertObjectType, String alertObjectMess){
		// The arguments come in the order summary, type, message. Passing three nulls clears the
		// alert, which several actions do first.
		setSummary(alertObjectSumm);
		setMessage(alertObjectMess);
		setAlertType(alertObjectType);
	}
	
	/**
	Message getter
	*/
	public String getMessage() {
		return message;
	}
	
	/**
	Message setter
	*/
	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	Alert Type getter
	*/
	public String getAlertType() {
		return alertType;
	}
	
	/**
	Alert Type setter
	*/
	public void setAlertType(String alertType) {
		this.alertType = alertType;
	}
	
	/**
	Alert Summery getter
	*/
	public String getSummary() {
		return summary;
	}
	
	/**
	Alert Summery setter
	*/
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
	/**
	Host Name getter
	*/
	public String getHostName() {
		return hostName;
	}
	
	/**
	Host Name setter
	*/
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	
	/**
	Logical Test Options getter
	*/
	public List getOptions() {
		// Returns the live list. updateOptions writes into these same option objects, and the set
		// methods send them.
		return options;
	}
	
	/**
	Logical Test Options setter
	*/
	public void setOptions(List options) {
		// Each fetch replaces the whole list with the server's reply.
		this.options = options;
	}
	
	/**
	Logical Test Name getter
	*/
	public String getTestName() {
		return testName;
	}
	
	/**
	Logical Test Name setter
	*/
	public void setTestName(String testName) {
		this.testName = testName;
	}
	
	
	/**
	 * This method for getting the the Table
	 * It sets extracts Devices Information 
	 * and Creates a group object with the extracted values
	*/

	
	public Group getDevicesGroup(String[] deviceNames, String[] slctdOpts ){

		// Each call replaces deviceArrList, so enable or disable changes that were not saved are
		// lost when the sheet is rebuilt.
		deviceArrList=new ArrayList(); 
		try
		    { 
		     	// Each device starts off with its link on, and is switched on if its name equals
		     	// any selected value ignoring case. With range {"disk0","disk1"} and value
		     	// {"DISK1"}, only disk1 is on.
		     	for(int i=0;i<deviceNames.length;i++) {				
					Device deviceObj= new Device();
					deviceObj.setDeviceName(deviceNames[i]);
					deviceObj.setDeviceState(false);
					deviceObj.setDeviceHyplink(true);
					for(int k=0; k<slctdOpts.length; k++){						
						if(deviceNames[i].equalsIgnoreCase(slctdOpts[k]))
						{	
							deviceObj.setDeviceState(true);
						} 
					}
				   	List tmpList= null;
				   	try {
				   	// Makes one server call per device to fetch its options. A reply with two or
				   	// more entries keeps the link, and a one-entry String reply containing either
				   	// phrase turns it off.
				   	tmpList= (ArrayList)serverAdapter.getDeviceOptions(
					    		sessionId,getHostName(),getTestName(),deviceNames[i]);		
				   	if(tmpList.size() < 2){
				   		// An empty reply throws here, and like a failing reply it turns off the
				   		// device's link; the device stays in the table.
				   		Object oDeviceOpt = tmpList.get(0);
				   		if(oDeviceOpt instanceof String){
				   			String strDeviceOpt = (String)oDeviceOpt;
					   		if((strDeviceOpt.contains("Cannot retrieve") || (strDeviceOpt.contains("No options")))){
					   			deviceObj.setDeviceHyplink(false);
					   		}
				   		}
				   	}
				   	} catch(Exception e){
				   		log.debug(e);
				   		deviceObj.setDeviceHyplink(false);
				   	}
				   	deviceArrList.add(deviceObj);
			   	
		     	}   
		    }catch(Exception e){
		    		// If the outer loop fails, the devices added so far stay in the list, and a
		    		// Group is still returned.
		    		log.debug(e); 
		    }
			// The result is a new Group over the list just built, and it may be empty.
			return (new Group(deviceArrList)) ;
			 
		 }
	
	public TableRowGroup getTablerowGroup(){
		   // The row group is created once with its id and the source variable "host". After that
		   // only its source data changes.
		   if(tablerowGroup == null){
		    tablerowGroup = new TableRowGroup();
		    tablerowGroup.setId("tablerowGroup1");		   
		    tablerowGroup.setSourceVar("host"); 		    		   
		   }
		   // The source data is refreshed from the current device group on each call, so the table
		   // follows enable and disable changes. While deviceGroup is null, the previous data is
		   // kept.
		   if(getDeviceGroup() != null)
		    tablerowGroup.setSourceData(getDeviceGroup().getNames());
		   
			return tablerowGroup; 
		 }

		 public void setTablerowGroup(TableRowGroup tablerowGroup) {
		   this.tablerowGroup = tablerowGroup;
		 }


	public Group getDeviceGroup() {
		return deviceGroup;
	}

	public void setDeviceGroup(Group deviceGroup) {
		this.deviceGroup = deviceGroup;
	}

	public boolean isTableState() {
		return tableState;
	}

	public void setTableState(boolean tableState) {
		this.tableState = tableState;
	}

	public String getDeviceTableHeader() {
		return deviceTableHeader;
	}

	public void setDeviceTableHeader(String deviceTableHeader) {
		this.deviceTableHeader = deviceTableHeader;
	}

}
