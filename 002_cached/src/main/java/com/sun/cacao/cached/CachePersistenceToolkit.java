/*
 * Contract for storing, loading and deleting cached attribute records and cached MBean type
 * records; loads and deletes select records through a lookup map, and each operation reports
 * failure as CachePersistenceException.
 */
package com.sun.cacao.cached;

import java.util.Map;
import java.util.Set;

public interface CachePersistenceToolkit {

  public Object storeCachedAttribute(CachedAttributeDataObject cad)
      throws CachePersistenceException;

  public Set loadCachedAttributes(Map lookup) throws CachePersistenceException;

  public void deleteCachedAttributes(Map lookup) throws CachePersistenceException;

  public Object storeCachedMBeanType(CachedMBeanTypeDataObject cmtd)
      throws CachePersistenceException;

  public Set loadCachedMBeanTypes(Map lookup) throws CachePersistenceException;

  public void deleteCachedMBeanTypes(Map lookup) throws CachePersistenceException;
}
