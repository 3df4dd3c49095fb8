package com.sun.cacao.cached;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.management.ObjectName;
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
 * Compactly represents a Cached MBean's basic information
 */
public class CachedMBean implements Serializable {

    /**
     * Serialization UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The CompositeType used when converting a CachedMBean object into 
     * CompositeData
     */
    public static CompositeType COMPOSITE_TYPE = null;
    
    /**
     * Holds the TabularType used to represent the map of CachedAttribute
     * when converting an object of this type into CompositeData
     */
    private static TabularType cachedAttributeTabularType = null;
    
    static {
        // If either type fails to build, the exception is dropped and both fields stay null.
        // toCompositeData then fails, because TabularDataSupport rejects a null type.
        // CachedAttribute.COMPOSITE_TYPE must already be built when this runs, since the tabular
        // row type is taken from it.
        try {
            // Create an TabularType representing the map of CachedAttribute
            cachedAttributeTabularType = 
                new TabularType(
                    "com.sun.cacao.cached.CachedAttributeMap",
                    "Map of CachedAttribute objects; key is attribute's name",
                    CachedAttribute.COMPOSITE_TYPE,
                    new String[] {"name"});
                    
            // Create the CompositeType that represents a CachedMBean object
            COMPOSITE_TYPE = new CompositeType(
                CachedMBean.class.getName(),
                "Composite type representing the CachedMBean class",
                new String[] {
                    "objectName",
                    "className",
                    "cachedAttributes"
                },
                new String[] {
                    "MBean's ObjectName",
                    "MBean's class name",
                    "array of CachedAttribute objects representing the MBean's cached attributes"
                },
                new OpenType[] {
                    SimpleType.OBJECTNAME,
                    SimpleType.STRING,
                    cachedAttributeTabularType
                });
        }
        catch (OpenDataException e) {
            // should not occur as values are hardcoded
        }     
    }
    
    /**
     * The ObjectName of the CachedMBean
     */    
    private ObjectName objectName = null;
    
    /** 
     * The Name of the CachedMBean's class
     */
    private String className = null;
    
    /**
     * The  CachedMBean's cached attributes (information and values)
     */
    private Map cachedAttributes = null;
    

    /**
     * Default constructor.
     */
    public CachedMBean() {
      
    }

    /**
     * Copy constructor.
     */
    public CachedMBean(CachedMBean orig) {
        // orig must be non-null and hold a non-null attribute map. The attributes are deep-copied
        // through the CachedAttribute copy constructor, so edits to the copy's attributes leave
        // orig untouched. ObjectName and className are shared, which is harmless because both are
        // immutable.
        this.setObjectName(orig.getObjectName());

        // Copy each cached attribute into a new map
        Map newAttrs = new HashMap(); 

        // the 'key' for the map of attributes is the attribute's name
        Map oldAttrs = orig.getCachedAttributes();
        // Every key must be a String and every value a CachedAttribute. Otherwise a
        // ClassCastException ends the copy part-way.
        for (Iterator i = oldAttrs.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            newAttrs.put(key, new CachedAttribute((CachedAttribute)oldAttrs.get(key)));
        }
        this.setCachedAttributes(newAttrs);
        this.setClassName(orig.getClassName());
    }
    
    /**
     * Returns the Cached MBean's ObjectName
     */
    public ObjectName getObjectName() {
        return objectName;
    }

    /**
     * Sets the Cached MBean's ObjectName
     */
    public void setObjectName(ObjectName objectName) {
        this.objectName = objectName;
    }
    
    /**
     * Returns the Cached MBean's class name
     */
    public String getClassName() {
        return className;
    }

    /**
     * Sets the Cached MBean's class name    
     */     
    public void setClassName(String className) {
        this.className = className;
    }
    
    /**
     * Returns the Cached MBean's cached attribute Map
     * The Map's key is the attribute's name
     * The Map's value is a CachedAttribute object
     */
    public Map getCachedAttributes() {
        return cachedAttributes;
    }

    /**
     * Sets the Cached MBean's cached attribute Map
     */
    public void setCachedAttributes(Map cachedAttributes) {
        this.cachedAttributes = cachedAttributes;
    }

    /**
     * Converts this object into its CompositeData representation
     */
    public CompositeData toCompositeData(CompositeType ct, 
            ObjectMarshaller marshaller) {
        
        try {
            // Prepare an tabular data to hold the cached attributes
            
            TabularData cachedAttrs = new TabularDataSupport(
                cachedAttributeTabularType);
            // Throws NullPointerException if no attribute map was set, for example after the
            // default constructor. The RuntimeException below wraps it.
            Iterator i = cachedAttributes.values().iterator();
            while(i.hasNext()) {
                CachedAttribute attr = (CachedAttribute)i.next();
                // Rows are indexed by the attribute's "name" item, not by the map key. Two
                // attributes reporting the same name make put throw KeyAlreadyExistsException.
                cachedAttrs.put(attr.toCompositeData(null, marshaller));
            }
    
            // Item names and value types must match COMPOSITE_TYPE exactly. A mismatch raises
            // OpenDataException, which the RuntimeException below wraps.
            return new CompositeDataSupport(
                COMPOSITE_TYPE,
                new String[] {
                    "objectName",
                    "className",
                    "cachedAttributes",
                },
                new Object[] {
                    objectName,
                    className,
                    cachedAttrs,
                });
        } catch (Exception e) {
            // Every failure surfaces unchecked, with the original exception as its cause.
            throw new RuntimeException(e);
        }
    }


    /**
     * Creates a CachedMBean object from a CompositeData that supposedly 
     * represents a CachedMBean
     */
    public static CachedMBean from(CompositeData cd, 
        ObjectMarshaller marshaller) {

        // A null input yields null rather than an exception.
        if (cd == null) {
            return null;
        }
        
        try {
            CachedMBean mbean = new CachedMBean();
            mbean.setObjectName((ObjectName)cd.get("objectName"));
            mbean.setClassName((String)cd.get("className"));
            // A missing item makes cd.get throw InvalidKeyException, and a null attribute table
            // causes a NullPointerException. Either one is wrapped below.
            TabularData attrs =
                (TabularData)cd.get("cachedAttributes");
            Map cachedAttributes = new HashMap();
            Iterator i = attrs.values().iterator();
            while (i.hasNext()) {
                CachedAttribute attr = CachedAttribute.from((CompositeData)i.next(), marshaller);
                // The map is re-keyed by attribute name, so it mirrors the key used by the copy
                // constructor.
                cachedAttributes.put(attr.getName(), attr);
            }
            mbean.setCachedAttributes(cachedAttributes);
            return mbean;
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a string representation of an object of this class.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("CachedMBean : ");
        sb.append("ObjectName=").append(getObjectName());
        sb.append(", className=").append(getClassName());
        // Throws NullPointerException when no attribute map has been set.
        sb.append(", attributeNames = ").append(getCachedAttributes().keySet());
        return sb.toString();
    }
}
