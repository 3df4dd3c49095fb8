package com.sun.cacao.cached.impl;

import com.sun.cacao.cached.AttributeCachingPolicy;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements a SAX handler which will parse an XML-based caching policies
 * definition and store them into a Java Map.
 */
public class CachingPoliciesHandler extends DefaultHandler {
    /** Tag name of the root element in the xml descriptor */
    private static final String CACHING_POLICIES_ELEMENT = "caching-policies";
    /** Tag name of the element containing the definition of an mbean */
    private static final String MBEAN_ELEMENT = "mbean";
    /** Tag name of an attribute containing the fully qualified classname of an mbean */
    private static final String CLASS_ATTRIBUTE = "class";
    /** Tag name of the element containing the definition of an attribute */
    private static final String ATTRIBUTE_ELEMENT = "attribute";
    /** Tag name of an attribute containing the name of an attribute */
    private static final String NAME_ATTRIBUTE = "name";
    /** Tag name of an attribute containing the "cached" property value */
    private static final String CACHED_ATTRIBUTE = "cached";
    /** Tag name of an attribute containing the "refresh-interval" property value */
    private static final String REFRESH_INTERVAL_ATTRIBUTE = "refresh-interval";
    /** Tag name of an attribute containing the "refresh-activated" property value */
    private static final String REFRESH_ACTIVATED_ATTRIBUTE = "refresh-activated";
    /** Tag name of an attribute containing the "init-policy" property value */
    private static final String INIT_POLICY_ATTRIBUTE = "init-policy";
    /** Tag name of an attribute containing the "init-interval" property value */
    private static final String INIT_INTERVAL_ATTRIBUTE = "init-interval";
    /** Tag name of an attribute containing the "blocked" property value */
    private static final String BLOCKED_ATTRIBUTE = "blocked";
    /** Tag name of an attribute containing the "persistent" property value */
    private static final String PERSISTENT_ATTRIBUTE = "persistent";
    /** Tag name of an attribute containing the "on-connection-loss" property value */
    private static final String ON_CONNECTION_LOSS_ATTRIBUTE = "on-connection-loss";
    /** Tag name of an attribute containing the "retry-count" property value */
    private static final String RETRY_COUNT_ATTRIBUTE = "retry-count";
    /** Tag name of an attribute containing the "retry-interval" property value */
    private static final String RETRY_INTERVAL_ATTRIBUTE = "retry-interval";
    /** Map in which parsed caching policies will be stored */
    private Map policies;
    /** Store the intermediate value of the currently parsed textual value */
    private String text = "";
    /** Store the intermediate value of the currently parsed mbean classname attribute */
    private String mbeanClassName = null;
    /** Store the intermediate value of the currently parsed attributes caching policies for an mbean */
    private Map attrPolicies = null;
   /** Store the intermediate value of the currently parsed attribute name value */
    private String attrName = null;
    /** Store the intermediate value of the currently parsed attribute based policy value */
    private AttributeCachingPolicy attrPolicy = null;

    /** Returns the parsed caching policies, keyed by mbean class name. */
    public Map getCachingPolicies() {
        // Stays null until a caching-policies element has been opened, so it is null before
        // parsing and for a document without that root. The map holds one attribute-policy map per
        // mbean class name.
        return policies;
    }

    /** {@inheritDoc} */
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // Accumulate the trimmed textual content of the current element
        String content = new String(ch, start, length);
        // SAX may deliver one element's text in several chunks, and each chunk is trimmed on its
        // own. For example, "a b" split as "a " and "b" accumulates as "ab".
        text = text + content.trim();
    }

    /** {@inheritDoc} */
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // Check tag against known XML elements and initialize parse variables
        text = "";
        // Matching is on the qualified name, so a namespace prefix such as "p:mbean" matches none
        // of these tags. Mbean and attribute elements can only be stored after this root has
        // created the policies map.
        if (qName.equals(CACHING_POLICIES_ELEMENT)) {
            policies = new HashMap();
        } else if (qName.equals(MBEAN_ELEMENT)) {
            // A fresh map per mbean keeps one class's attribute policies out of the next.
            // mbeanClassName is null if the class attribute is absent, and HashMap accepts that as a
            // key.
            attrPolicies = new HashMap();
            mbeanClassName = attributes.getValue(CLASS_ATTRIBUTE);
        } else if (qName.equals(ATTRIBUTE_ELEMENT)) {
            // A fresh policy per attribute element. Any property not given in the XML keeps the
            // default of AttributeCachingPolicy.
            attrPolicy = new AttributeCachingPolicy();
            attrName = attributes.getValue(NAME_ATTRIBUTE);
            String attr;
            if ((attr = attributes.getValue(CACHED_ATTRIBUTE)) != null) {
                // Boolean.valueOf gives true only for "true" in any letter case. Any other text,
                // such as "yes" or "1", gives false without an error.
                attrPolicy.setCached(Boolean.valueOf(attr));
            }
            if ((attr = attributes.getValue(REFRESH_INTERVAL_ATTRIBUTE)) != null) {
                // Integer.parseInt throws an unchecked NumberFormatException on text like "10s",
                // and it propagates out of the parse.
                attrPolicy.setRefreshInterval(Integer.parseInt(attr));
            }
            if ((attr = attributes.getValue(REFRESH_ACTIVATED_ATTRIBUTE)) != null) {
                attrPolicy.setRefreshActivated(Boolean.valueOf(attr));
            }
            if ((attr = attributes.getValue(INIT_POLICY_ATTRIBUTE)) != null) {
                attrPolicy.setInitPolicy(attr);
            }
            if ((attr = attributes.getValue(INIT_INTERVAL_ATTRIBUTE)) != null) {
                attrPolicy.setInitInterval(Integer.parseInt(attr));
            }
            if ((attr = attributes.getValue(BLOCKED_ATTRIBUTE)) != null) {
                attrPolicy.setBlocked(Boolean.valueOf(attr));
            }
            if ((attr = attributes.getValue(PERSISTENT_ATTRIBUTE)) != null) {
                attrPolicy.setPersistent(Boolean.valueOf(attr));
            }
            if ((attr = attributes.getValue(ON_CONNECTION_LOSS_ATTRIBUTE)) != null) {
                attrPolicy.setOnConnectionLoss(attr);
            }
            if ((attr = attributes.getValue(RETRY_COUNT_ATTRIBUTE)) != null) {
                attrPolicy.setRetryCount(Integer.parseInt(attr));
            }
            if ((attr = attributes.getValue(RETRY_INTERVAL_ATTRIBUTE)) != null) {
                attrPolicy.setRetryInterval(Integer.parseInt(attr));
            }
        }

        // Nothing to do with other elements right now
    }

    /** {@inheritDoc} */
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (qName.equals(ATTRIBUTE_ELEMENT)) {
            // Stored at the end tag, after every property from the start tag has been applied. A
            // repeated attribute name within one mbean replaces the earlier policy.
            attrPolicies.put(attrName, attrPolicy);
        } else if (qName.equals(MBEAN_ELEMENT)) {
            // A repeated mbean class replaces the earlier attribute map as a whole; the two are
            // not merged.
            policies.put(mbeanClassName, attrPolicies);
        }
    }
}
