package com.sun.deg.sunvts.ms;

import com.sun.deg.sunvts.data.CompositeTypeOption;
import com.sun.deg.sunvts.data.HostConfig;
import com.sun.deg.sunvts.data.LTOption;
import com.sun.deg.sunvts.data.LTPageData;
import com.sun.deg.sunvts.data.SimpleTypeOption;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Reads the replies of the Server's commands. Options are read in the form
 * that DataEncoder writes. Host configuration and page data come in the same
 * form of entries separated by ';', each of URL encoded fields separated
 * by '|'. A reply that is not of the expected form is thrown as the message
 * of an exception, since it is then the VTSK's own message.
 */
public class DataParser {

    /**
     * Parses the agents of a session, host names separated by ','.
     *
     * @return List the host names
     */
    public List parseAgentSummaryList(String agents) throws Exception {
        return parseDelimitedNames(agents, ",");
    }

    /**
     * Parses names separated by a delimiter, leaving out blank names.
     *
     * @return List the names, an ArrayList
     */
    public List parseDelimitedNames(String names, String delimiter) throws Exception {
        ArrayList list = new ArrayList();
        if (names == null) {
            return list;
        }
        StringTokenizer tokenizer = new StringTokenizer(names, delimiter);
        while (tokenizer.hasMoreTokens()) {
            String name = tokenizer.nextToken().trim();
            if (name.length() > 0) {
                list.add(name);
            }
        }
        return list;
    }

    /**
     * Parses a host configuration: entries <code>name|value</code>.
     */
    public HostConfig parseHostConfig(String hostConfigString) throws Exception {
        HostConfig hostConfig = new HostConfig();
        String[] entries = splitEntries(hostConfigString);
        for (int i = 0; i < entries.length; i++) {
            String[] fields = splitFields(hostConfigString, entries[i], 2);
            hostConfig.getConfig().put(decode(fields[0]), decode(fields[1]));
        }
        return hostConfig;
    }

    /**
     * Parses the data of the logical tests page: the entry
     * <code>status|mode</code>, then one entry <code>test|enabled</code> per
     * logical test, enabled being true or false.
     */
    public LTPageData parseLTPageData(String ltPageDataString) throws Exception {
        LTPageData pageData = new LTPageData();
        String[] entries = splitEntries(ltPageDataString);
        if (entries.length == 0) {
            throw new Exception(ltPageDataString);
        }
        String[] fields = splitFields(ltPageDataString, entries[0], 2);
        pageData.setStatus(decode(fields[0]));
        pageData.setMode(decode(fields[1]));
        for (int i = 1; i < entries.length; i++) {
            fields = splitFields(ltPageDataString, entries[i], 2);
            String testName = decode(fields[0]);
            pageData.getTestNames().add(testName);
            pageData.getTestEnabled().put(testName, Boolean.valueOf(fields[1]));
        }
        return pageData;
    }

    /**
     * Parses test options or global options.
     *
     * @return List the options (LTOption), an ArrayList
     */
    public List parseTestOptions(String options) throws Exception {
        ArrayList list = new ArrayList();
        String[] entries = splitEntries(options);
        CompositeTypeOption composite = null;
        for (int i = 0; i < entries.length; i++) {
            String[] fields = splitFields(options, entries[i], 7);
            LTOption option;
            if (fields[0].equals("C")) {
                composite = new CompositeTypeOption();
                option = composite;
                list.add(option);
            } else if (fields[0].equals("S")) {
                option = new SimpleTypeOption();
                list.add(option);
            } else if (fields[0].equals("N") && composite != null) {
                option = new SimpleTypeOption();
                composite.getNestedOptionsList().add(option);
            } else {
                throw new Exception(options);
            }
            option.setName(decode(fields[1]));
            try {
                option.setType(Integer.parseInt(fields[2]));
            } catch (NumberFormatException e) {
                throw new Exception(options);
            }
            option.setValue(decodeList(fields[3]));
            if (option instanceof SimpleTypeOption && fields[4].length() > 0) {
                ((SimpleTypeOption) option).setRange(decodeList(fields[4]));
            }
            option.setUnit(decodeOptional(fields[5]));
            option.setInLineHelp(decodeOptional(fields[6]));
        }
        return list;
    }

    /**
     * Parses the options of a device.
     *
     * @return List the options (SimpleTypeOption), an ArrayList
     */
    public List parseDeviceOptions(String options) throws Exception {
        List list = parseTestOptions(options);
        for (int i = 0; i < list.size(); i++) {
            if (!(list.get(i) instanceof SimpleTypeOption)) {
                throw new Exception(options);
            }
        }
        return list;
    }

    private String[] splitEntries(String text) throws Exception {
        if (text == null) {
            throw new Exception("No reply");
        }
        if (text.trim().length() == 0) {
            return new String[0];
        }
        return text.trim().split(";");
    }

    private String[] splitFields(String text, String entry, int count) throws Exception {
        String[] fields = entry.split("\\|", -1);
        if (fields.length != count) {
            throw new Exception(text);
        }
        return fields;
    }

    private String[] decodeList(String list) throws UnsupportedEncodingException {
        String[] items = list.split(",", -1);
        for (int i = 0; i < items.length; i++) {
            items[i] = decode(items[i]);
        }
        return items;
    }

    private String decodeOptional(String text) throws UnsupportedEncodingException {
        return text.length() == 0 ? null : decode(text);
    }

    private String decode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, "UTF-8");
    }
}
