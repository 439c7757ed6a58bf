package net.dorlavan.pki.provider.certstore;

import java.net.URI;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages Certificate Revocation List caches in-memory.
 */
public final class CrlCache {
   /**
    * The cache.
    */
   private final Map<URI, CopyOnWriteArrayList<X509CRL>> m_cache;

   /**
    * The maximum size of the cache.
    */
   private final int m_maxSize;

   /**
    * Default public constructor.
    *
    * @param p_maxSize number of resources to cache
    */
   public CrlCache(int p_maxSize) {
      m_maxSize = p_maxSize;
      // The limit is only a capacity hint for the map. cache() enforces the bound by calling
      // evict().
      m_cache = new ConcurrentHashMap<URI, CopyOnWriteArrayList<X509CRL>>(m_maxSize);
   }

   /**
    * Cache method. Adds a CRL list to the cache managed by this object instance.
    *
    * @param p_uri URI pointing to the resource
    * @param p_crl list of CRLs to cache
    */
   public void cache(URI p_uri, X509CRL... p_crl) {
      // Checked before the put, so a full cache makes room even when the URI is already present.
      if (m_cache.size() >= m_maxSize) {
         evict();
      }

      // The list of the URI is found or added in one step, so threads caching at once share it.
      CopyOnWriteArrayList<X509CRL> values = m_cache.computeIfAbsent(p_uri, uri -> new CopyOnWriteArrayList<X509CRL>());
      // Appends only CRLs not already in the list by equals, so caching the same CRL again does
      // not grow it.
      values.addAllAbsent(Arrays.asList(p_crl));
   }

   /**
    * Evict method. Removes expired CRLs and resources from the cache.
    */
   public void evict() {
      // Does nothing below the limit, so a direct call has no effect until the cache is full.
      if (m_cache.size() < m_maxSize) {
         return;
      }

      // do the expired/evicted CRLs first
      URI oldestUri = null;
      // Starting at now means only CRLs issued before now can be chosen as the oldest.
      Date oldest = new Date();
      Date now = new Date();

      Iterator<Map.Entry<URI, CopyOnWriteArrayList<X509CRL>>> i = m_cache.entrySet().iterator();
      while (i.hasNext()) {
         Map.Entry<URI, CopyOnWriteArrayList<X509CRL>> entry = i.next();

         CopyOnWriteArrayList<X509CRL> values = entry.getValue();
         Iterator<X509CRL> j = values.iterator();
         while (j.hasNext()) {
            X509CRL value = j.next();
            Date nextUpdate = value.getNextUpdate();
            Date thisUpdate = value.getThisUpdate();

            // An expired CRL, or one without nextUpdate, which is never taken from the cache, is
            // dropped. Only CRLs still current compete for the earliest thisUpdate.
            if (nextUpdate == null || nextUpdate.before(now)) {
               // the snapshot iterator does not support removal, remove from the list itself
               values.remove(value);
            } else {
               if (oldest.after(thisUpdate)) {
                  oldest = thisUpdate;
                  oldestUri = entry.getKey();
               }
            }
         }

         // A URI left with no current CRLs is removed through the map's iterator, which
         // ConcurrentHashMap allows during iteration.
         if (values.isEmpty()) {
            i.remove();
         }
      }

      // if the cache is still too large, remove the oldest entry
      if (oldestUri != null && m_cache.size() >= m_maxSize) {
         // This is the URI holding the current CRL with the earliest thisUpdate. At most one URI
         // goes, and none if no current CRL was found.
         m_cache.remove(oldestUri);
      }
   }

   /**
    * Retrieve method. Retrieves a CRL list from this cache.
    *
    * @param p_uri URI pointing to the resource
    *
    * @return the cached CRL list or an empty array, if cache has no value for the URI
    */
   public X509CRL[] retrieve(URI p_uri) {
      CopyOnWriteArrayList<X509CRL> values = m_cache.get(p_uri);
      if (values == null) {
         // An unknown URI yields an empty array, never null.
         return new X509CRL[0];
      }
      // Returns a copy, so changing the array does not alter the cached list.
      return values.toArray(new X509CRL[values.size()]);
   }
}
