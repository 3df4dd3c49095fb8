package com.sun.cacao.cached;

/**
 * This class is used to store the MBean type information being put
 * in the persistence manager database.
 */
public class CachedMBeanTypeDataObject {

    /**
     * The name of the connection that the data object comes from.
     */
    private String connectionID;

    /**
     * The mbean type being stored.
     */
    private CachedMBeanType mBeanType;

    /**
     * The name of the class, will be used as the id of
     * the data object
     */
    private String className;
    
    /**
     * Leaves every field null until the setters are called.
     */
    public CachedMBeanTypeDataObject() {
    }

    public CachedMBeanTypeDataObject(String connectionID, 
            CachedMBeanType mBeanType)
    {
        this.setConnectionID(connectionID);
        this.setMBeanType(mBeanType);
        // The class name is captured once, here. A later setMBeanType does not update it. A null
        // mBeanType throws NullPointerException.
        this.setClassName(mBeanType.getClassName());
    }

    public String getConnectionID() {
        return connectionID;
    }

    public void setConnectionID(String connectionID) {
        this.connectionID = connectionID;
    }

    public CachedMBeanType getMBeanType() {
        return mBeanType;
    }

    public void setMBeanType(CachedMBeanType mbeanType) {
        this.mBeanType = mbeanType;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }
}
