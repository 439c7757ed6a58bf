package net.dorlavan.pki.provider.certstore;

import java.net.Authenticator;
import java.net.Proxy;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.TrustAnchor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Parameters implementation for code-saving CRL CertStore. Keeps the
 * CertStore's parameters.
 */
public final class CrlCertStoreParameters implements CertStoreParameters, Cloneable  {
   /**
    * The date on which validation should take place.
    */
   private final Date m_validationDate;

   /**
    * A set of <code>TrustAnchors</code> used for chain validation
    */
   private final Set<TrustAnchor> m_trustAnchors;

   /**
    * Intermediate certificates list.
    */
   private final Collection<? extends CertStore> m_certStores;

   /**
    * Proxy to go-through for CRL HTTP transfer over specified URI.
    */
   private final Proxy m_proxy;

   /**
    * Authenticator for requesting HTTP access.
    */
   private final Authenticator m_authenticator;

   /**
    * Constructor that takes the relevant parameters as arguments. For details, see {@link #CrlCertStoreParameters(java.util.Set, java.util.Collection, java.util.Date, java.net.Proxy, java.net.Authenticator)}
    * (p_trustAnchors, p_certStores, p_validationDate, Proxy.NO_PROXY, null).
    *
    * @param p_trustAnchors trusted top-level certificates
    * @param p_certStores stores of intermediary certificates and collections of certificate revocation lists
    * @param p_validationDate date on which the validation should take place
    */
   public CrlCertStoreParameters(Set<TrustAnchor> p_trustAnchors, Collection<? extends CertStore> p_certStores, Date p_validationDate) {
      // Defaults to a direct connection through Proxy.NO_PROXY, with no authenticator.
      this(p_trustAnchors, p_certStores, p_validationDate, Proxy.NO_PROXY, null);
   }

   /**
    * Constructor that takes the relevant parameters as arguments. For details, see {@link #CrlCertStoreParameters(java.util.Set, java.util.Collection, java.util.Date, java.net.Proxy, java.net.Authenticator)}
    * (p_trustAnchors, p_certStores, p_validationDate, p_proxy, null).
    *
    * @param p_trustAnchors trusted top-level certificates
    * @param p_certStores stores of intermediary certificates and collections of certificate revocation lists
    * @param p_validationDate date on which the validation should take place
    * @param p_proxy proxy to go-through, during the certificate revocation list fetching
    */
   public CrlCertStoreParameters(Set<TrustAnchor> p_trustAnchors, Collection<? extends CertStore> p_certStores, Date p_validationDate, Proxy p_proxy) {
      // The authenticator defaults to null; the proxy is taken as given.
      this(p_trustAnchors, p_certStores, p_validationDate, p_proxy, null);
   }

   /**
    * Constructor that takes the relevant parameters as arguments. Copies specified values into internal containers
    * (sets, collection) or as values (primitive types, dates, etc.).
    *
    * @param p_trustAnchors trusted top-level certificates
    * @param p_certStores stores of intermediary certificates and collections of certificate revocation lists
    * @param p_validationDate date on which the validation should take place
    * @param p_proxy proxy to go-through, during the certificate revocation list fetching
    * @param p_authenticator for encountered desired access/authorization
    */
   public CrlCertStoreParameters(Set<TrustAnchor> p_trustAnchors, Collection<? extends CertStore> p_certStores, Date p_validationDate, Proxy p_proxy, Authenticator p_authenticator) {
      // Date is mutable, so it is cloned here and again in getValidationDate; later changes to the
      // caller's Date are not seen. A null date stays null.
      if (p_validationDate == null) {
         m_validationDate = null;
      } else {
         m_validationDate = (Date) p_validationDate.clone();
      }

      // A null set becomes an empty immutable set. Otherwise the anchors are copied into a new
      // HashSet, so later changes to the caller's set are not seen.
      if (p_trustAnchors == null) {
         m_trustAnchors = Collections.<TrustAnchor>emptySet();
      } else {
         m_trustAnchors = new HashSet<TrustAnchor>(p_trustAnchors);
      }

      // A null collection becomes an empty immutable list. Otherwise the stores are copied into a
      // new ArrayList in iteration order.
      if (p_certStores == null) {
         m_certStores = Collections.<CertStore>emptyList();
      } else {
         m_certStores = new ArrayList<CertStore>(p_certStores);
      }

      // Kept as given, without a copy or null check; only the three-argument constructor
      // substitutes Proxy.NO_PROXY.
      m_proxy = p_proxy;
      m_authenticator = p_authenticator;
   }

   /**
    * {@inheritDoc}
    */
   public Object clone() {
      // Goes through the full constructor, so the date and both collections are copied again. The
      // proxy and authenticator are shared.
      return new CrlCertStoreParameters(m_trustAnchors, m_certStores, m_validationDate, m_proxy, m_authenticator);
   }

   /**
    * Getter method. <code>Authenticator</code> being used for the CertStore and its fetches.
    *
    * @return the authenticator to consult on HTTP authentication requests
    */
   public Authenticator getAuthenticator() {
      return m_authenticator;
   }

   /**
    * Getter method. <code>CertStore</code>s backing the underlying CRL CertStore.
    *
    * @return the CRL CertStore cert stores
    */
   public Collection<? extends CertStore> getCertStores() {
      // Returns the copy made by the constructor, not a further copy per call.
      return m_certStores;
   }

   /**
    * Getter method. The proxy object for the fetching of the CRLs data.
    *
    * @return the proxy in the HTTP connection mechanisms
    */
   public Proxy getProxy() {
      return m_proxy;
   }

   /**
    * Getter method. The trust list of this CertStore.
    *
    * @return the trusted certificates
    */
   public Set<TrustAnchor> getTrustAnchors() {
      // Returns the set made by the constructor, not a further copy per call.
      return m_trustAnchors;
   }

   /**
    * Getter method. Effective validation date.
    *
    * @return the certificate validation date
    */
   public Date getValidationDate() {
      // Each call returns a fresh copy, or null when none was given.
      if (m_validationDate == null) {
         return null;
      }

      return (Date) m_validationDate.clone();
   }

   /**
    * {@inheritDoc}
    */
   public String toString() {
      // Relies on each value's toString; null fields print as "null".
      StringBuilder buildy = new StringBuilder("CrlCertStoreParameters: ");
      buildy.append("validation date: ");
      buildy.append(m_validationDate);
      buildy.append(", trust anchors: ");
      buildy.append(m_trustAnchors);
      buildy.append(", cert stores: ");
      buildy.append(m_certStores);
      buildy.append(", proxy: ");
      buildy.append(m_proxy);
      buildy.append(", authenticator: ");
      buildy.append(m_authenticator);

      return buildy.toString();
   }
}
