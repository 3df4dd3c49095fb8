package com.sun.cacao.cached;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.MBeanInfo;
import javax.management.openmbean.ArrayType;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * Compactly represents a MBean's basic type
 */
public class CachedMBeanType implements Serializable {

    /**
     * Serialization UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The CompositeType used when converting a CachedMbeanType object into 
     * CompositeData
     */
    public static CompositeType COMPOSITE_TYPE = null;
    
    /**
     * Holds the TabularType used to represent the map of AttributeCachingPolicy
     * when converting an object of this type into CompositeData
     */
    private static TabularType attributeCachingPolicyTabularType = null;
    
    /**
     * Holds the CompositeType used to represent an entry of the map of 
     * AttributeCachingPolicy when converting an object of this type into 
     * CompositeData
     */
    private static CompositeType attributeCachingPolicyCompositeType = null;
    
    static {
        // A TabularData holds only CompositeData rows. So each map entry becomes a two-item
        // "key"/"value" row indexed by "key", with the value built from
        // AttributeCachingPolicy.COMPOSITE_TYPE, which must already exist. If any type here fails,
        // the exception is dropped and the fields stay null, which makes toCompositeData fail
        // later. MBeanInfo is not an open type, so it is carried as a String produced by the
        // marshaller.
        try {
            attributeCachingPolicyCompositeType =
                new CompositeType(
                    "com.sun.cacao.cached.AttributeCachingPolicyMapEntry",
                    "Composite type representing an entry in the AttributeCachingPolicy Map",
                    new String[] {"key", "value"},
                    new String[] {"Entry's key", "Entry's value"},
                    new OpenType[] {SimpleType.STRING, AttributeCachingPolicy.COMPOSITE_TYPE});
          
            // Create an TabularType representing the map of AttributeCachingPolicy
            attributeCachingPolicyTabularType = 
                new TabularType(
                    "com.sun.cacao.cached.AttributeCachingPolicyMap",
                    "Map of AttributeCachingPolicy objects; key is attribute's name",
                    attributeCachingPolicyCompositeType,
                    new String[] {"key"});
                    
            // Create the CompositeType that represents a CachedMBeanType object
            COMPOSITE_TYPE = new CompositeType(
                CachedMBeanType.class.getName(),
                "Composite type representing the CachedMBeanType class",
                new String[] {
                    "className",
                    "ancestors",
                    "mbeanInfo",
                    "attributeCachingPolicies",
                },
                new String[] {
                    "MBean's class name",
                    "String array of MBean's class ancestors",
                    "MBean's MBeanInfo (serialized in a String format)",
                    "Map of CachedAttribute objects representing the MBean's cached attributes",
                },
                new OpenType[] {
                    SimpleType.STRING,
                    new ArrayType(1, SimpleType.STRING),
                    SimpleType.STRING,
                    attributeCachingPolicyTabularType,
                });
        }
        catch (OpenDataException e) {
            // should not occur as values are hardcoded
        }     
    }
    
    /**
     * The Name of the CachedMBeanType's class
     */
    private String className = null;

    /**
     * The CachedMBeanType's ancestors
     */
    private String[] ancestors = null;

    /**
     * The CachedMBeanType's MBeanInfo
     */
    private MBeanInfo mbeanInfo = null;

    /**
     * The  CachedMBeanType's attribute caching policies
     */
    private Map attributeCachingPolicies = null;

    /**
     * Returns the Cached MBeanType's class name
     */
    public String getClassName() {
        return className;
    }

    /**
     * Sets the Cached MBeanType's class name
     */
    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * Returns the Cached MBeanType's ancestors
     */
    public String[] getAncestors() {
        return ancestors;
    }

    /**
     * Sets the Cached MBeanType's ancestors
     */
    public void setAncestors(String[] ancestors) {
        this.ancestors = ancestors;
    }

    /**
     * Returns the Cached MBeanType's MBeanInfo
     */

    public MBeanInfo getMBeanInfo() {
        return mbeanInfo;
    }

    /**
     * Sets the Cached MBeanType's MBeanInfo
     */
    public void setMBeanInfo(MBeanInfo mbeanInfo) {
        this.mbeanInfo = mbeanInfo;
    }

    /**
     * Returns the Cached MBeanType's attribute caching policy Map
     * The Map's key is the attribute's name
     * The Map's value is an AttributeCachingPolicy object
     */

    public Map getAttributeCachingPolicies() {
        return attributeCachingPolicies;
    }

    /**
     * Sets the Cached MBeanType's attribute caching policy Map
     */

    public void setAttributeCachingPolicies(Map attributeCachingPolicies) {
        this.attributeCachingPolicies = attributeCachingPolicies;
    }

    /**
     * Converts this object into its CompositeData representation
     */
    public CompositeData toCompositeData(CompositeType ct,
            ObjectMarshaller marshaller) {
        
        try {
            // Prepare an tabular data to hold the attribute caching policies
            
            TabularData attrCachingPolicies = new TabularDataSupport(
                attributeCachingPolicyTabularType);
            // The policy map must be non-null. Its keys must be Strings, because the "key" item is
            // typed SimpleType.STRING.
            Iterator i = attributeCachingPolicies.keySet().iterator();
            
            // extract the mapping attribute name -> AttributeCachingPolicy
            // and convert the resulting pairs to their CompositeData form
            while (i.hasNext()) {
                String attrName = (String)i.next();
                // A null policy value throws NullPointerException on the toCompositeData call
                // below, and that exception is wrapped.
                AttributeCachingPolicy attrPolicy =
                    (AttributeCachingPolicy)attributeCachingPolicies.get(attrName);
                // add new entry in tabular data
                attrCachingPolicies.put(
                    new CompositeDataSupport(
                        attributeCachingPolicyCompositeType,
                        new String[] {"key", "value"},
                        new Object[] {attrName, attrPolicy.toCompositeData(null)}));
            }
    
            // marshaller must be non-null, even when mbeanInfo is null. Its encode result must be
            // a String to satisfy the "mbeanInfo" item type. ancestors must be a String[] or null
            // to match ArrayType(1, STRING).
            return new CompositeDataSupport(
                COMPOSITE_TYPE,
                new String[] {
                    "className",
                    "ancestors",
                    "mbeanInfo",
                    "attributeCachingPolicies",
                },
                new Object[] {
                    className,
                    ancestors,
                    marshaller.encode(mbeanInfo),
                    attrCachingPolicies,
                });
        } catch (Exception e) {
            // Checked open-data failures and runtime failures both leave this method as
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }


    /**
     * Creates a CachedMBeanType object from a CompositeData that supposedly 
     * represents a CachedMBeanType
     */
    public static CachedMBeanType from(CompositeData cd,
        ObjectMarshaller marshaller) {

        // A null input yields null rather than an exception.
        if (cd == null) {
            return null;
        }
        
        try {
            CachedMBeanType mbeanType = new CachedMBeanType();
            mbeanType.setClassName((String)cd.get("className"));
            // A null ancestors item stays null here, with no empty array substituted.
            String[] ancestors = (String[])cd.get("ancestors");
            mbeanType.setAncestors(ancestors);
            String mbeanInfoString = (String)cd.get("mbeanInfo");
            // A null string leaves the MBeanInfo null and never calls the marshaller. A non-null
            // string must come from a compatible encode, or decode or the cast fails.
            if (mbeanInfoString != null) {
                mbeanType.setMBeanInfo((MBeanInfo)marshaller.decode(mbeanInfoString));
            }
            TabularData attrPolicies =
                (TabularData)cd.get("attributeCachingPolicies");
            // Each "key"/"value" row is turned back into a map entry, undoing the flattening done
            // in toCompositeData. A HashMap keeps no row order.
            Map m = new HashMap();
            Iterator i = attrPolicies.values().iterator();
            
            while (i.hasNext()) {
                CompositeData entry = (CompositeData)i.next();
                m.put(
                    entry.get("key"),
                    AttributeCachingPolicy.from((CompositeData)entry.get("value")));
            }
            mbeanType.setAttributeCachingPolicies(m);
            return mbeanType;
        }
        catch (Exception e) {
            // Missing items, bad casts and decode failures all surface as RuntimeException with
            // the cause attached.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a string representation of an object of this class.
     */
    public String toString() {
        return new StringBuffer().append("CachedMBeanType for ").append(getClassName()).toString();
    }
}
