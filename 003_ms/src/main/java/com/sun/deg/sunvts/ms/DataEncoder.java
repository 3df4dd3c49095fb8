package com.sun.deg.sunvts.ms;

import com.sun.deg.sunvts.data.CompositeTypeOption;
import com.sun.deg.sunvts.data.LTOption;
import com.sun.deg.sunvts.data.SimpleTypeOption;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

/**
 * Writes the arguments of the Server's commands as text, in the form that
 * DataParser reads and the VTSK answers in.
 * <p>
 * Options are written one after another, separated by ';'. An option is
 * <code>kind|name|type|values|range|unit|help</code>: kind is S for a simple
 * option, C for a composite option and N for each of the nested options
 * that follow their composite option; values and range are lists separated
 * by ','; an empty range stands for none. Every name and value is URL
 * encoded, so that it holds none of the separators (nor a blank).
 */
public class DataEncoder {

    /**
     * Encodes test options or global options.
     *
     * @param optionList list of LTOption
     * @return String the options, or null when there are none
     */
    public String encodeTestOptions(List optionList) throws Exception {
        if (optionList == null || optionList.isEmpty()) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        Iterator options = optionList.iterator();
        while (options.hasNext()) {
            LTOption option = (LTOption) options.next();
            if (option instanceof CompositeTypeOption) {
                appendOption(buffer, "C", option, null);
                Iterator nested = ((CompositeTypeOption) option).getNestedOptionsList().iterator();
                while (nested.hasNext()) {
                    SimpleTypeOption nestedOption = (SimpleTypeOption) nested.next();
                    appendOption(buffer, "N", nestedOption, nestedOption.getRange());
                }
            } else {
                appendOption(buffer, "S", option, ((SimpleTypeOption) option).getRange());
            }
        }
        return buffer.toString();
    }

    /**
     * Encodes the options of a device.
     *
     * @param optionList list of SimpleTypeOption
     * @return String the options, or null when there are none
     */
    public String encodeDeviceOptions(List optionList) throws Exception {
        return encodeTestOptions(optionList);
    }

    /**
     * Encodes the arguments of save_session: <code>overwrite|mode|type|name</code>.
     */
    public String encodeSaveSessionParams(boolean overwrite, String defaultMode,
        String sessionType, String sessionName) throws Exception {
        return overwrite + "|" + encode(defaultMode) + "|" + encode(sessionType)
            + "|" + encode(sessionName);
    }

    /**
     * Encodes the arguments of load_session: <code>mode|name</code>.
     */
    public String encodeLoadSessionParams(String defaultMode, String sessionName)
        throws Exception {
        return encode(defaultMode) + "|" + encode(sessionName);
    }

    private void appendOption(StringBuffer buffer, String kind, LTOption option,
        String[] range) throws UnsupportedEncodingException {
        if (buffer.length() > 0) {
            buffer.append(';');
        }
        buffer.append(kind).append('|');
        buffer.append(encode(option.getName())).append('|');
        buffer.append(option.getType()).append('|');
        appendList(buffer, option.getValue());
        buffer.append('|');
        appendList(buffer, range);
        buffer.append('|');
        buffer.append(encode(option.getUnit())).append('|');
        buffer.append(encode(option.getInLineHelp()));
    }

    private void appendList(StringBuffer buffer, String[] list)
        throws UnsupportedEncodingException {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            if (i > 0) {
                buffer.append(',');
            }
            buffer.append(encode(list[i]));
        }
    }

    private String encode(String text) throws UnsupportedEncodingException {
        if (text == null) {
            return "";
        }
        return URLEncoder.encode(text, "UTF-8");
    }
}
