/*
 * Builds and reads back a form for one device's test options. getDeviceOptions takes hostName,
 * testName and deviceName from the request and fetches the option list through ServerAdapter. It
 * then turns each SimpleTypeOption into a labelled input inside propSheet. setDeviceOptions later
 * walks that same propSheet, checks each input and copies its value back into the matching option
 * in the options list. It then sends the whole list to the server and puts a success alert on the
 * session's LTOptionBean. The host, test, device, options and propSheet fields carry state from
 * the first call to the second, so getDeviceOptions must run first.
 */
package com.sun.sunvts.bui.bean;

import com.sun.deg.sunvts.data.DeviceOption;
import com.sun.deg.sunvts.data.SimpleTypeOption;
import com.sun.deg.sunvts.ms.ServerAdapter;
import com.sun.web.ui.component.Checkbox;
import com.sun.web.ui.component.CheckboxGroup;
import com.sun.web.ui.component.Property;
import com.sun.web.ui.component.PropertySheet;
import com.sun.web.ui.component.PropertySheetSection;
import com.sun.web.ui.component.RadioButtonGroup;
import com.sun.web.ui.component.TextField;
import com.sun.web.ui.model.Option;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;


/**
* Backing bean for device options page
*/
public class DeviceOptionBean {
    protected static final Log log = LogFactory.getLog(DeviceOptionBean.class);
    private String deviceName = null;
    private String testName = null;
    private String hostName = null;
    private String sessionId = null;
    /**
     * Filled by getDeviceOptions and changed in place by updateOptions. Each element is expected
     * to be a DeviceOption, and only SimpleTypeOption elements get a form input.
     */
    private List options = new ArrayList();
    private ServerAdapter serverAdapter = new ServerAdapter();
    /**
     * Component tree built by fillPropertySheet and read back by updateOptions. It stays null
     * until getDeviceOptions has fetched options once, and updateOptions depends on it being set.
     */
    private PropertySheet propSheet = null;
    /**
     * message, alertType and summary are set together through setAlert; all three null means no
     * alert.
     */
    private String message = null;
    private String alertType = null;
    private String summary = null;
    /**
     * Session-scoped bean of the options page that this form returns to. It is resolved once and
     * receives the success alert after a save.
     */
    private LTOptionBean ltOptionBean = null;

    public DeviceOptionBean(){
        // Requires an HTTP session to exist already, since getSession(false) does not create one.
        // The session id is passed to every ServerAdapter call this bean makes.
        HttpSession mySession = (HttpSession) FacesContext.
            getCurrentInstance().getExternalContext().getSession(false);
        sessionId = mySession.getId();
        getLTOptionBeanInstance();
    }
    
    public void getLTOptionBeanInstance(){
        // Looks up LTOptionBean in session scope through an EL value binding only when none is
        // cached, so repeat calls keep the first instance.
        if(ltOptionBean != null){
            return;
        }
        FacesContext fc = FacesContext.getCurrentInstance();
        ltOptionBean = (LTOptionBean) fc.getApplication()
          .createValueBinding("#{sessionScope['LTOptionBean']}")
          .getValue(fc);
    }
    
    /* This method is called from the JSP page to get the
     * options of the device named by the request parameters
     * hostName, testName and deviceName.
     */
    public String getDeviceOptions(){
        
        // The three request parameters are kept on the bean because setDeviceOptions sends back to
        // the same host, test and device without reading them again.
        setHostName((String)FacesContext.getCurrentInstance().
            getExternalContext().getRequestParameterMap().get("hostName"));
        setTestName( (String)FacesContext.getCurrentInstance().
            getExternalContext().getRequestParameterMap().get("testName"));
        setDeviceName((String)FacesContext.getCurrentInstance().
            getExternalContext().getRequestParameterMap().get("deviceName"));
                  
        try {
            log.debug("Executing getDeviceOptions for the test: " + 
            getTestName() + " on the host:" + getHostName());
            // The returned list is cast to ArrayList and replaces the current options, and the
            // sheet is rebuilt from it. If the fetch throws, neither step runs and the previous
            // list and sheet stay in place.
            setOptions((ArrayList)serverAdapter.getDeviceOptions(sessionId,
            getHostName(), getTestName(), getDeviceName()));
            fillPropertySheet();

        } catch (Exception e) {
            log.error("Error on getting the Device Options:" + e);
            e.printStackTrace();

            // Errors are reported through this bean's alert rather than rethrown. The method
            // returns showDeviceOptions whether or not the fetch worked.
            setAlert("Error on getting the Device Options.",
            "error","Unable to get the Device Options: " + e.getMessage());
            
        }
        return "showDeviceOptions";
    }
    /* This method is called from the JSP page when it is
     * associated with a button. The function first updates the
     * value of the option to the option object and then sends
     * the options that the user has selected/deselected */
    public String setDeviceOptions(){
        log.debug("Set Device Options Method Executing...");
        try{
            // Every input is checked and copied before anything is sent. If one fails,
            // updateOptions has already set a warning alert and thrown, and nothing reaches the
            // server. Options copied before the failing one stay changed in the list.
            updateOptions();
        }
        catch(Exception e){
            // The exception message becomes the outcome instead of showLTOptions. For example, ""
            // + null gives "null" for an exception built without a message, and an empty text box
            // gives "Text Box is ".
            return "" + e.getMessage();
        }
        try{
            // Sends the full options list, now holding the values copied from the form, for the
            // host, test and device remembered by getDeviceOptions.
            serverAdapter.setDeviceOptions(sessionId,
                getHostName(), getTestName(), getDeviceName(), getOptions());
        }
        catch(Exception e){
            log.error("Error on setting the Device Options:" + e);
            setAlert("Error on setting the Device Options.",
            "error","Unable to set the Device Options: " + e.getMessage());
            // An empty outcome on a server error, with the error alert left on this bean.
            return "";
        }
        // The success alert is placed on LTOptionBean, not on this bean, since the outcome
        // returned next is showLTOptions.
        ltOptionBean.setAlert("Device Options Set.",
            "success","The Device options are set succesfully.");
        
        return "showLTOptions";
    }

    /**
     * Rebuilds propSheet from scratch as one section holding one Property per SimpleTypeOption.
     * Each Property is labelled with the option name, which is the key updateOptions later uses to
     * find the option again.
     */
    private void fillPropertySheet(){
        //populate propertySheet
        setAlert(null, null, null);
        propSheet = new PropertySheet();
        propSheet.setId("DeviceOptionPropSheet");
        PropertySheetSection psSection	= 
            new PropertySheetSection();
        psSection.setId("propSheetSection");
        log.debug("The Size of the List of Options :" + getOptions().size());
        // Counts every element, including ones that are not SimpleTypeOption, so ids can skip
        // numbers. For example, options [simple, other, simple] give prop1 and prop3.
        int objCounter = 0;
        for(Iterator itrDeviceOption =  getOptions().iterator() ;itrDeviceOption.hasNext() ; ){
          objCounter ++;
          DeviceOption deviceOption =
              (DeviceOption)itrDeviceOption.next();
          if(deviceOption instanceof SimpleTypeOption) {
            SimpleTypeOption option = (SimpleTypeOption)deviceOption;
            log.debug("SimpleTypeOption: " + option.getName() + 
              "  " + option.getType() + 
              "  " + option.getValue());
              
            Property property = new Property();
            property.setId("prop"+String.valueOf(objCounter));
            property.setLabel(option.getName());
            // The option type picks the input: 0 is a radio group, 1 a checkbox or checkbox group,
            // and 2 to 5 text fields. Any other type leaves the property with a label and no
            // input.
            switch(option.getType()){
                
                case 0: // radio button
                { 
                    log.debug("RadioBuTTON");
                    // Every range entry becomes one item of the group, in range order. The first
                    // element of the value array is the item shown as chosen.
                    RadioButtonGroup curComp = new RadioButtonGroup();
                    curComp.setId("rbg" +
                            String.valueOf(objCounter)
                    );
                    String range[] = option
                            .getRange();
                    Option
                            radioBtnGrpFact[] =
                            new
                                Option[range.length];
                    for(int count = 0 ;
                    count < range.length ;
                    count++){
                            radioBtnGrpFact[count] =
                                    new
                                        Option(
                                    range[count]);
                    }

                    // The value must have at least one element. Its first element is the selected
                    // choice.
                    String value = option.getValue()[0];

                    curComp.setItems(radioBtnGrpFact);
                    curComp.
                            setValue(new String(value));
                    property.getChildren().add(curComp);
                }//case RADIOBUTTON Ends..
                break;
                
                case 1: { // checkbox, or checkbox group when a range is given
                    // A null range means a single on/off option. A non-null range means several
                    // independent choices, any number of which may be checked.
                    if (option.getRange() == null) {
                        log.debug("CheckBox");
                        Checkbox curComp = new Checkbox();
                        curComp.setId("cb" +
                            String.valueOf(objCounter));
                        // Only "Enable", ignoring case and surrounding spaces, checks the box. Any
                        // other text, such as "Disable" or "yes", leaves it unchecked.
                        String value = option.getValue()[0];
                        value = value.trim();
                        if (value.equalsIgnoreCase("Enable")) {
                            curComp.setValue(new Boolean(true));
                        } else {
                            curComp.setValue(new Boolean(false));
                        }
                        property.getChildren().add(curComp);
                    } else {
                        log.debug("CheckBoxGroup");
                        CheckboxGroup curComp = new CheckboxGroup();
                        curComp.setId("cbg" +
                                String.valueOf(objCounter));
                        String range[] = option.getRange();
                        Option
                                chkBoxGrpFact[] =
                                new Option[range.length];
                        for (int count = 0; count < range.length; count++) {
                            chkBoxGrpFact[count] =
                                    new
                                        Option(range[count]);
                        }
                        // The whole value array is handed to the group as its checked set. For
                        // example, value {"a","c"} with range {"a","b","c"} marks the first and
                        // third items.
                        String value[] = option.getValue();
                        curComp.setItems(chkBoxGrpFact);
                        curComp.setValue(value);
                        property.getChildren().add(curComp);
                    }
                }//case CHECKBOX Ends...
                break;
                
                case 2: { // boolean text
                    log.debug("TEXT Boolean");
                    // Boolean text is shown as plain free text with no length limit, and only the
                    // first value is used.
                    TextField curComp = new TextField();
                    curComp.setId("tf" +
                            String.valueOf(objCounter));
                    String value = option.getValue()[0];
                    curComp.setValue(new String(value));
                    property.getChildren().add(curComp);
                }//case TEXTBOOLEAN Ends..
                break;
                
                case 3: { // string text
                    log.debug("TEXT String");
                    // String text also has no length limit; updateOptions only requires it to be
                    // non-empty.
                    TextField curComp = new TextField();
                    curComp.setId("tf" +
                            String.valueOf(objCounter));
                    String value = option.getValue()[0];
                    curComp.setValue(new String(value));
                    property.getChildren().add(curComp);
                }//case TEXTSTRING Ends..
                break;
                
                case 4: { // numeric text
                    log.debug("TEXT Numeric");
                    TextField curComp = new TextField();
                    curComp.setId("tf" +
                            String.valueOf(objCounter));
                    //Setting the MaxLength and Columns
                    String maxLength =
                            option.getRange()[1];
                    // The limit comes from the character count of the upper bound, not its value.
                    // A range of {"0","1000"} gives a maximum length and width of 4 characters, so
                    // the range needs at least two entries.
                    int length = maxLength.length();
                    curComp.setMaxLength(length);
                    curComp.setColumns(length);
                    String value = option.getValue()[0];
                    curComp.setValue(new String(value));
                    property.getChildren().add(curComp);
                }//case TEXTNUMERIC Ends..
                break;
                
                case 5: { // double text
                    log.debug("TEXT Double");
                    TextField curComp = new TextField();
                    curComp.setId("tf" +
                            String.valueOf(objCounter));
                    //Setting the MaxLength and Columns
                    String maxLength =
                            option.getRange()[1];
                    // Sized the same way as the numeric case, but updateOptions does not
                    // range-check this type.
                    int length = maxLength.length();
                    curComp.setMaxLength(length);
                    curComp.setColumns(length);
                    //Setting the MaxLength and Columns..Completes
                    String value = option.getValue()[0];
                    curComp.setValue(new String(value));
                    property.getChildren().add(curComp);
                }//case TEXTDOUBLE Ends..
                break;
            }
            // Every SimpleTypeOption gets a property, even when its type matched no case.
            psSection.getChildren().add(property);
          }
          // With an empty options list no section is added, so updateOptions reads nothing and the
          // unchanged empty list is what gets sent.
          propSheet.getChildren().add(psSection);

        }
    }
    
    /* This function is called , to store the options that are selected
     * or deselected by the user into the 'options' ArrayList
     */
    private void updateOptions() throws Exception{
        // Clears the alert first, so any alert present after this method was set by a failed check
        // below.
        setAlert(null, null, null);
        
        log.debug("get children of propSheet..");
        //Iterator for the total number of children within PropSheet
        ArrayList listOfPropSheetChildren = (ArrayList)propSheet.getChildren();
        log.debug("iterator for children of propSheet...");
        Iterator itrPropSheetChild = listOfPropSheetChildren.iterator();
        for( ;itrPropSheetChild.hasNext();  ){//Iterator for the 
        //total number of children within propSheet
            log.debug("Entered loop to scan propSheet children elements _ itrPropSheet.hasNext() ...");
            PropertySheetSection psSetnChild = (PropertySheetSection)itrPropSheetChild.next();
            //Get the list of all the children within the PropertySheetSection..
            ArrayList propSetnChild_list = (ArrayList)psSetnChild.getChildren();
            for(ListIterator itrPrpSetnList = propSetnChild_list.listIterator();
            itrPrpSetnList.hasNext();  ){

                Property prop1 = (Property)itrPrpSetnList.next();//Each of the property child
                
                log.debug("The Prop1 Child Count" + prop1.getChildCount());
                log.debug("The Prop1 Child Count" + prop1.getChildren());

                    log.debug("Simple type Options found......");
                    ArrayList compList = (ArrayList)prop1.getChildren();
                    // fillPropertySheet gives each input-bearing property its input as the first
                    // child, and the class of that child decides how the value is read back.
                    UIComponent comp = (UIComponent)compList.get(0);
                    if(comp instanceof RadioButtonGroup){//Cast each component into
                        //a UIComponent and see what component it is literally.
                        log.debug("found radio buttton group");
                        RadioButtonGroup rbgCBO = (RadioButtonGroup)comp;
                        log.debug("The Option Selected in the RBG = " + rbgCBO.getValue());
                        for(Iterator itrOpt = getOptions().iterator();
                        itrOpt.hasNext();  ){
                            Object ltOpt = itrOpt.next();
                            if(ltOpt instanceof SimpleTypeOption) {
                                SimpleTypeOption simpletypOpt = (SimpleTypeOption)ltOpt;
                                if ( (simpletypOpt.getName()).
                                        equalsIgnoreCase(prop1.getLabel())) {
                                    // A radio group with nothing chosen fails the whole save with
                                    // a warning. Otherwise the chosen value becomes the option's
                                    // only value.
                                    if (rbgCBO.getValue() == null){       
                                        log.error("No radio button is selected");
                                        setAlert("No Radio Button is selected",
                                        "warning","Please make your selection ");    
                                        throw new Exception();
                                    }       
                                    String[] values = new String[1];
                                    values[0] = rbgCBO.getValue().toString();
                                    simpletypOpt.setValue(values);
                                }
                            }
                        }
                    }
                if(comp instanceof TextField){//Cast each component into
                    //a UIComponent and see what component it is literally.
                    log.debug("found Text Field");
                    TextField TxtFld = (TextField)comp;
                    // The raw text of the box is what gets checked for emptiness and for the
                    // numeric range.
                    String textValueInBox = (String)TxtFld.getText();
                    log.debug("The Value in the Text Box = " + textValueInBox);
                    for(Iterator itrOpt = getOptions().iterator();
                    itrOpt.hasNext();  ){
                        Object ltOpt = itrOpt.next();
                        String whichRange = null;
                        if(ltOpt instanceof SimpleTypeOption) {
                            SimpleTypeOption simpletypOpt = (SimpleTypeOption)ltOpt;
                            if ( (simpletypOpt.getName()).
                                    equalsIgnoreCase(prop1.getLabel())) {
                                log.debug(" Validate text input");
                                // An empty box fails with a warning that quotes range[0] and
                                // range[1], so text options are expected to carry at least two
                                // range entries.
                                if ((textValueInBox.length()) == 0){        
                                    log.error("TextBox is Empty");
                                    setAlert("TextBox for " + prop1.getLabel() +
                                    " is Empty","warning",
                                    "Please enter valid value in the range " 
                                    + simpletypOpt.getRange()[0] + " to "
                                    + simpletypOpt.getRange()[1]);
                                    throw new Exception("Text Box is ");    
                                }
                                
                                // type 4 is the numeric text field
                                if(simpletypOpt.getType() == 4){
                                    // Only type 4 goes through validateNumericTextField. Other
                                    // text types are stored as entered once they are non-empty.
                                    String result_check =
                                        validateNumericTextField(simpletypOpt, TxtFld);
                                    if(result_check == "OutOfRange"){       
                                        log.error("Out of Range");
                                        setAlert("TextBox for " + prop1.getLabel() +
                                        " has Out of Range Value","warning",
                                        "Please enter valid value in the range " 
                                        + simpletypOpt.getRange()[0] + " to "
                                        + simpletypOpt.getRange()[1]);
                                        throw new Exception();     
                                    }else if(result_check == "InvalidValue"){       
                                        log.error("Invalid Value");
                                        setAlert("TextBox for " + prop1.getLabel() +
                                        " has Invalid Value.","warning",
                                        "Please enter valid value in the range " 
                                        + simpletypOpt.getRange()[0] + " to "
                                        + simpletypOpt.getRange()[1]);
                                        throw new Exception();     
                                    }
                                }
                                String[] values = new String[1];
                                // The option's value array is replaced by a single element holding
                                // the field's value.
                                values[0] = TxtFld.getValue().toString();
                                simpletypOpt.setValue(values);
                            }
                        }
                    }
                }
                if(comp instanceof Checkbox){//Cast each component into
                    //a UIComponent and see what component it is literally.
                    log.debug("found Checkbox");
                    Checkbox ChkBox = (Checkbox)comp;
                    log.debug("Check Box Selected:" + ChkBox.getSelected());
                    for(Iterator itrOpt = getOptions().iterator();
                            itrOpt.hasNext();){
                        Object ltOpt = itrOpt.next();
                        if(ltOpt instanceof SimpleTypeOption) {
                            SimpleTypeOption simpletypOpt = (SimpleTypeOption)ltOpt;
                            if ( (simpletypOpt.getName()).
                                equalsIgnoreCase(prop1.getLabel())) {
                                String values[] = new String[1];
                                    // The selected state is compared as text to "true", so the
                                    // checkbox round-trips through the same "Enable" and "Disable"
                                    // strings that fillPropertySheet reads.
                                    if(ChkBox.getSelected().toString().
                                        equalsIgnoreCase("true")){
                                    values[0] = new String("Enable");
                                } else{
                                    values[0] = new String("Disable");
                                }
                                simpletypOpt.setValue(values);
                                // Stops at the first option with a matching name.
                                break;
                            }
                        }
                    }
                }
                if(comp instanceof CheckboxGroup){//Cast each component into
                //a UIComponent and see what component it is literally.
                    log.debug("found CheckboxGroup");
                    CheckboxGroup chkBoxGrp = (CheckboxGroup)comp;
                    for(Iterator itrOpt = getOptions().iterator();
                            itrOpt.hasNext();  ){
                        Object ltOpt = itrOpt.next();
                        if(ltOpt instanceof SimpleTypeOption) {
                            SimpleTypeOption simpletypOpt = (SimpleTypeOption)ltOpt;
                            if ( (simpletypOpt.getName()).
                                    equalsIgnoreCase(prop1.getLabel())) {
                                log.debug("Validate checkbox selections");
                                // The selected items of the group are read as a String array and
                                // stored as the option's full value.
                                String arrSelectedValues[] = (String[])
                                chkBoxGrp.getSelected();                                
                                // No checked items is stored as the one-element array {"Null"},
                                // never as an empty array. The loop then moves on to the next
                                // option.
                                if (arrSelectedValues.length == 0){
                                    arrSelectedValues = new String[1];
                                    arrSelectedValues[0] = "Null";
                                    simpletypOpt.setValue(arrSelectedValues);
                                    continue;                                    
                                }
                                simpletypOpt.setValue(arrSelectedValues);
                            }
                        }
                    }
                }
            } //for(itrPrpSetnList.hasNext();) ends here
        }
            
    }//function updateOptions() ends here;

    /**
     * Returns a status string instead of throwing: "numericTextFieldValidation" when the text
     * parses as an int inside the inclusive range, "OutOfRange" when it parses but falls outside,
     * and "InvalidValue" when it does not parse. With range {"1","100"}, "50" passes, "150" is
     * OutOfRange, and "5.5" or "abc" is InvalidValue.
     */
    public String validateNumericTextField(SimpleTypeOption SmplTypOpt, TextField TxtFld){
		log.debug("Inside Numeric Validation FUNCTION");
		String InBoxValue = (String)TxtFld.getText();
        int lowerRange = 0;
        int higherRange = 0;
		// If a bound does not parse as an int, the error is logged and that bound keeps its value,
		// 0 by default. For example, lower "1" with an unparsable upper bound leaves the range
		// 1..0, so every number is OutOfRange.
		try{
			lowerRange = Integer.parseInt(SmplTypOpt.getRange()[0]);
            higherRange = Integer.parseInt(SmplTypOpt.getRange()[1]);
		}catch(Exception ee){
			log.error(ee);
		}
		try{
			log.debug("Inside try block");
            // A null or empty text also throws here and so counts as InvalidValue.
            int enteredNumber = Integer.parseInt(InBoxValue);
            if(enteredNumber >= lowerRange && enteredNumber <= higherRange){
				return "numericTextFieldValidation";
            }
			else{
				log.debug("Invalid value in TextBox");
				return "OutOfRange";
            }
		}catch(Exception ee){
			log.error(ee);
            return "InvalidValue";
        }		
    }

    /***************************************
    ** setters and getters are after this
    ****************************************/
    public String cancel(){
        // Clears the alerts on both this bean and LTOptionBean without calling updateOptions or
        // the server, so nothing changed on the form is sent.
        setAlert(null, null, null);
        ltOptionBean.setAlert(null, null, null);
        return "showLTOptions";
    }
    
    public String getDeviceName(){
        return deviceName;
    }
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
    public String getTestName() {
        return testName;
    }
    public void setTestName(String testName) {
        this.testName  = testName;
    }
    public String getHostName() {
        return hostName;
    }
    public void setHostName(String hostName) {
        this.hostName = hostName;
    }
    public List getOptions() {
        return options;
    }
    public void setOptions(List options) {
        this.options  = options;
    }
    public PropertySheet getPropSheet() {
        return propSheet;
    }
    public void setPropSheet(PropertySheet propSheet) {
        // A sheet set here replaces the one built by fillPropertySheet, and updateOptions reads
        // whichever sheet is current.
        this.propSheet  = propSheet;
    }
    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message  = message;
    }
    public String getAlertType() {
        return alertType;
    }
    public void setAlertType(String alertType) {
        this.alertType  = alertType;
    }
    public String getSummary() {
        return summary;
    }
    public void setSummary(String summary) {
        this.summary  = summary;
    }

    public void setAlert(String summary, String type, String detail){
        // Sets the summary, detail and type together; passing three nulls clears the alert.
        setSummary(summary);
        setMessage(detail);
        setAlertType(type);
    }
}
