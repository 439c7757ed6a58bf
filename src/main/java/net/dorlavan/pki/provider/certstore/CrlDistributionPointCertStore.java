package net.dorlavan.pki.provider.certstore;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CRLSelector;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import net.dorlavan.pki.certificate.validation.validators.CrlRevocationChecker;
import net.dorlavan.pki.util.CrlImplementation;
import net.dorlavan.pki.util.CrlImplementations;
import net.dorlavan.pki.util.DistributionPoint;
import net.dorlavan.pki.util.Handle;
import net.dorlavan.pki.util.IssuingDistributionPoint;
import net.dorlavan.pki.util.RevocationReason;

/**
 * CertStore that uses certificate CRL distribution points to fetch CRLs used in validation of 
 * a certificate.
 *
 */
public final class CrlDistributionPointCertStore extends CertStoreSpi
  {

  /**
   * Callback for creation of CertPathBuilder
   * 
   */
  private static final class CreateCertPathBuilder implements Handle.Callback<CertPathBuilder, GeneralSecurityException>
    {

    /**
     * {@inheritDoc}
     */
    @Override
    public CertPathBuilder perform () throws GeneralSecurityException
      {
      return CertPathBuilder.getInstance ("PKIX");
      } // end method perform
    } // end class CreateCertPathBuilder
  
  /**
   * Callback for creation of CertPathValidator
   * 
   */
  private static final class CreateCertPathValidator implements Handle.Callback<CertPathValidator, GeneralSecurityException>
    {

    /**
     * {@inheritDoc}
     */
    @Override
    public CertPathValidator perform () throws GeneralSecurityException
      {
      return CertPathValidator.getInstance ("PKIX");
      } // end method perform
    } // end class CreateCertPathValidator
  
  /**
   * Callback for creation of CollectionCertStore
   * 
   */
  private static final class CreateCollectionCertStore implements Handle.Callback<CertStore, GeneralSecurityException>
    {
    private final CollectionCertStoreParameters m_collectionCertStoreParameters;
    
    public CreateCollectionCertStore (final CollectionCertStoreParameters p_collectionCertStoreParameters)
      {
      m_collectionCertStoreParameters = p_collectionCertStoreParameters;
      } // end constructor
    
    /**
     * {@inheritDoc}
     */
    @Override
    public CertStore perform () throws GeneralSecurityException
      {
      return CertStore.getInstance ("Collection", m_collectionCertStoreParameters);
      } // end method perform
    
    } // end class CreateCollectionCertStore
  
  /**
   * Callback for fetching CRLs from LDAP
   *
   */
  private static final class FetchFromLdap implements Handle.Callback<X509CRL[], GeneralSecurityException>
    {

    private final CRLSelector                 m_selector;
    private final LDAPCertStoreParameters     m_ldapCertStoreParameters;
    
    /**
     * Constructor
     * 
     * @param p_selector
     * @param p_ldapCertStoreParameters
     */
    public FetchFromLdap (final CRLSelector p_selector, final LDAPCertStoreParameters p_ldapCertStoreParameters)
      {
      m_selector = p_selector;
      m_ldapCertStoreParameters = p_ldapCertStoreParameters;
      } // end constructor

    /**
     * {@inheritDoc}
     */
    @Override
    public X509CRL[] perform () throws GeneralSecurityException
      {
      final CertStore ldapCertStore = CertStore.getInstance ("LDAP", m_ldapCertStoreParameters);
      final Collection<? extends X509CRL> crls = (Collection<? extends X509CRL>) ldapCertStore.getCRLs (m_selector);
      return crls.toArray(new X509CRL[crls.size ()]);
      } // end method perform
      
    } // end class FetchFromLdap
  
  /**
   * Callback to verify CRL signature
   *
   */
  private static final class VerifyCrlSignature implements Handle.Callback<Boolean, GeneralSecurityException>
    {
    private final PublicKey   m_publicKey;
    private final X509CRL     m_crl;
    
    /**
     * Constructor
     * 
     * @param p_publicKey
     * @param p_crl
     */
    public VerifyCrlSignature (final PublicKey p_publicKey, final X509CRL p_crl)
      {
      m_publicKey = p_publicKey;
      m_crl = p_crl;
      } // end constructor
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Boolean perform () throws GeneralSecurityException
      {
      try
        {
        m_crl.verify (m_publicKey);
        } // end try
      catch (final InvalidKeyException ike)
        {
        CrlDistributionPointCertStore.LOG.log (Level.WARNING,
                                               "unable to verify CRL: {0}, with public key: {1}",
                                               new Object[] {m_crl, m_publicKey});
        CrlDistributionPointCertStore.LOG.log (Level.WARNING, "exception in CRL validation", ike);
        return false;
        } // end catch
      catch (final CRLException crle)
        {
        CrlDistributionPointCertStore.LOG.log (Level.WARNING,
                                               "unable to verify CRL: {0}, with public key: {1}",
                                               new Object[] {m_crl, m_publicKey});
        CrlDistributionPointCertStore.LOG.log (Level.WARNING, "exception in CRL validation", crle);
        return false;
        } // end catch
      catch (final SignatureException se)
        {
        CrlDistributionPointCertStore.LOG.log (Level.WARNING,
                                               "unable to verify CRL: {0}, with public key: {1}",
                                               new Object[] {m_crl, m_publicKey});
        CrlDistributionPointCertStore.LOG.log (Level.WARNING, "exception in CRL validation", se);
        return false;
        } // end catch
      return true;
      } // end method perform

    } // end class VerifyCrlSignature
  
  /**
   * Name of the class (used for traces)
   */
  private static final String     CLASS_NAME                = CrlDistributionPointCertStore.class.getName ();
  /**
   * Key usage with only the cRLSign bit set
   */
  private static final boolean [] CRL_SIGN_KEY_USAGE;
  /**
   * Certificate factory for creation of X.509 certificates from given input streams
   */
  private final CertificateFactory  m_certificateFactory;
  /**
   * Trust anchors that can be used to validate CA certs in certification path
   */
  private final Set<TrustAnchor>    m_trustAnchors            = new HashSet<TrustAnchor> ();
  /**
   * Cert stores to use when searching for CRLs and certificates
   */
  private final List<CertStore>     m_stores                  = new ArrayList<CertStore> ();
  /**
   * Date to use for CRL validation; when left null NOW will be used but if
   * specified it will be used as validation date.  This can be usefull when validating
   * certificates using historical data.
   */
  private final Date                m_validationDate;
  /**
   * Mask with all revocation reasons
   */
  private final static Set<RevocationReason> ALL_REASONS;
  /**
   * Class' logger is obtained based on the class name
   */
  private final static Logger LOG = Logger.getLogger (CLASS_NAME);
  /**
   * Maximum nubmer of URIs used to cache CRLs 
   */
  private static final int        MAX_CACHE_SIZE            = 10;
  /**
   * Cache used for fething CRLs
   */
  private static final CrlCache   CRL_CACHE                 = new CrlCache (MAX_CACHE_SIZE);
  /**
   * Proxy used for fetching CRLs
   */
  private final Proxy             m_proxy;
  /**
   * Authenticator for fetching CRLs
   */
  private final Authenticator     m_authenticator;
  
  private static final String     IS_VALID_FOR_METHOD_NAME  = "isValidFor";
  private static final String     EMPTY_VAL                 = "<empty>";
  private static final String     ENGINE_GET_CRLS_METHOD_NAME = "engineGetCRLs";

  static 
    {
    CRL_SIGN_KEY_USAGE = new boolean [9];
    CRL_SIGN_KEY_USAGE[6] = true;  // cRLSign
    ALL_REASONS = Collections.unmodifiableSet (EnumSet.allOf (RevocationReason.class));
    } // end static block
  
  /**
   * Constructor, takes {@link CrlCertStoreParameters} as parameter
   * @param p_params - store params
   * @throws InvalidAlgorithmParameterException when given params do not represent instances of {@link CrlCertStoreParameters}
   */
  public CrlDistributionPointCertStore (final CertStoreParameters p_params) throws InvalidAlgorithmParameterException
    {
    super (p_params);
    if (!(p_params instanceof CrlCertStoreParameters))
      {
      final InvalidAlgorithmParameterException iape = new InvalidAlgorithmParameterException (new StringBuilder ().append ("expecting CrlCertStoreParameters but was given: ").append (p_params).toString ());
      LOG.throwing (CLASS_NAME, "<init>", iape);
      throw iape;
      } // end if
    final CrlCertStoreParameters params = (CrlCertStoreParameters) p_params;
    final Set<TrustAnchor> trustAnchors = params.getTrustAnchors ();
    if (trustAnchors != null)
      {
      LOG.log (Level.FINE, "adding trust anchors: {0}", trustAnchors);
      m_trustAnchors.addAll (trustAnchors);
      } // end if
    final Collection<? extends CertStore> certStores = params.getCertStores ();
    if (certStores != null)
      {
      LOG.log (Level.FINE, "adding cert stores: {0}", certStores);
      m_stores.addAll (certStores);
      } // end if
    final Date validationDate = params.getValidationDate ();
    if (validationDate == null)
      {
      LOG.fine ("using NOW for validation date");
      m_validationDate = null;
      } // end if
    else
      {
      LOG.log (Level.FINE, "using {0} as validation date", validationDate);
      m_validationDate = (Date) validationDate.clone ();
      } // end else
    try
      {
      m_certificateFactory = CertificateFactory.getInstance ("X.509");
      } // end try
    catch (final CertificateException cpe)
      {
      final InvalidAlgorithmParameterException iape = new InvalidAlgorithmParameterException (cpe);
      LOG.throwing (CLASS_NAME, "<init>", iape);
      throw iape;
      } // end catch
    m_proxy = params.getProxy ();
    m_authenticator = params.getAuthenticator ();
    } // end constructor

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<? extends Certificate> engineGetCertificates (final CertSelector p_selector) throws CertStoreException
    {
    LOG.exiting (CLASS_NAME, "engineGetCertificates", EMPTY_VAL);
    return Collections.emptyList ();
    } // end method engineGetCertificates

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<? extends CRL> engineGetCRLs (final CRLSelector p_selector) throws CertStoreException
    {
    LOG.entering (CLASS_NAME, ENGINE_GET_CRLS_METHOD_NAME, p_selector);
    if (!(p_selector instanceof X509CRLSelector))
      {
      LOG.log (Level.FINE, "given selector is not X509CRLSelector, but: {0}", p_selector);
      LOG.exiting (CLASS_NAME, ENGINE_GET_CRLS_METHOD_NAME, EMPTY_VAL);
      return Collections.emptyList ();
      } // end if
    final X509CRLSelector selector = (X509CRLSelector) p_selector;
    final X509Certificate certificate = selector.getCertificateChecking ();
    if (certificate == null)
      {
      LOG.fine ("given selector does not contain certificate for checking");
      LOG.exiting (CLASS_NAME, ENGINE_GET_CRLS_METHOD_NAME, EMPTY_VAL);
      return Collections.emptySet ();
      } // end if
    final CrlImplementation implementation = CrlImplementations.implementation ();
    final DistributionPoint [] crlDistributionPoints = implementation.gatherCrlDistributionPointsFrom (certificate);
    if (LOG.isLoggable (Level.FINER))
      {
      LOG.log (Level.FINER,
                "gathered {0} distribution points from certificate {1}",
                new Object[] { crlDistributionPoints.length, certificate });
      for (int i = 0; i < crlDistributionPoints.length; i++)
        {
        LOG.log (Level.FINER, "distribution point[{0}]: {1}", new Object [] {i, crlDistributionPoints[i]});
        } // end for
      } // end if
    final Set<X509CRL> collected = new HashSet<X509CRL> ();
    // we have to keep ReasonsMask for revocation reasons that are already covered
    // to track which revocation reasons are not yet covered and thus should be covered
    // by inspecting further distribution points.  The algorithm from RFC 3280 is 
    // used here (adapted to suit this implementation)
    Set<RevocationReason> reasonsMask = EnumSet.noneOf (RevocationReason.class);
    // now that we have all the distribution points, fetch each one from each one's URI
    // names and try to match them with given selector as well as with certificate
    LOG.fine ("starting RFC 3280 CRL fetching");
    outer:
    for (int i = 0; i < crlDistributionPoints.length; i++)
      {
      final DistributionPoint crlDistributionPoint = crlDistributionPoints[i];
      if (reasonsMask.containsAll (ALL_REASONS))
        {
        // we collected all relevant CRLs, this does not mean that these CRLs
        // are sufficient to check revocation for given certificate, but it does
        // mean that the further fetching of CRLs will not be providing CRLs with
        // any different reason code
        break outer;
        } // end if
      LOG.log (Level.FINE, "working with distribution point[{0}]: {1}", new Object[] {i, crlDistributionPoints[i]});
      final URI [] uris = crlDistributionPoint.getUriNames ();
      if (LOG.isLoggable (Level.FINER))
        {
        LOG.log (Level.FINER, "gathered {0} uris from distribution point", uris.length);
        for (int j = 0; j < uris.length; j++)
          {
          LOG.log (Level.FINER, "uri[{0}]: {1}", new Object[] {j, uris[j]});
          } // end for
        } // end if
      inner:
      for (final URI uri : uris)
        {
        LOG.log (Level.FINE, "tring to gether CRLs for URI: {0}", uri);
        // first try to get CRL from memory
        LOG.fine ("trying to gether CRLs from memory");
        final X509CRL [] fromMemory = fetchFromMemory (uri, selector);
        if (LOG.isLoggable (Level.FINER))
          {
          LOG.log (Level.FINER, "from memory gathered {0} CRLs for uri {1}", new Object[] {fromMemory.length, uri});
          for (int j = 0; j < fromMemory.length; j++)
            {
            LOG.log (Level.FINER, "CRL[{0}]: {1}", new Object[] {j, fromMemory[j]});
            } // end for
          } // end if
        for (final X509CRL crl : fromMemory)
          {
          if (isValidFor (certificate, reasonsMask, crlDistributionPoint, crl, implementation))
            {
            LOG.log (Level.FINER,
                      "CRL {0} is valid for certificate {1}, reasonsMask {2} and distribution point {3}; adding it to collected CRLs",
                      new Object [] {crl, certificate, reasonsMask, crlDistributionPoint});
            collected.add (crl);
            } // end if
          if (reasonsMask.containsAll (ALL_REASONS))
            {
            LOG.fine ("gethered CRLs fulfill all revocation reasons, abandoning further CRL fetching");
            break inner;
            } // end if
          } // end for
        // we might be lenient when fetching CRLs -- no need to cripple the whole
        // validation process upon a failed fetch, don't you think?
        final X509CRL [] fetchedCrls;
        try
          {
          // second try to get CRL from network
          LOG.fine ("trying to gether CRLs from network");
          fetchedCrls = fetchCrlFromNetwork (uri, p_selector);
          if (LOG.isLoggable (Level.FINER))
            {
            LOG.log (Level.FINER, "from netowrk gathered {0} CRLs for uri {1}", new Object []{fetchedCrls.length, uri});
            for (int j = 0; j < fetchedCrls.length; j++)
              {
              LOG.log (Level.FINER, "CRL[{0}]: {1}", new Object[] {j, fetchedCrls[j]});
              } // end for
            } // end if
          } // end try
        catch (final Exception e)
          {
          LOG.log (Level.WARNING,
                    "caught exception while trying to gether CRLs from network, tramping merrily along and ignoring the bad wather",
                    e);
          continue inner;
          } // end catch
        for (final X509CRL crl : fetchedCrls)
          {
          if (isValidFor (certificate, reasonsMask, crlDistributionPoint, crl, implementation))
            {
            LOG.log (Level.FINER,
                      "CRL {0} is valid for certificate {1}, reasonsMask {2} and distribution point {3}; adding it to collected CRLs",
                      new Object [] {crl, certificate, reasonsMask, crlDistributionPoint});
            collected.add (crl);
            } // end if
          if (reasonsMask.containsAll (ALL_REASONS))
            {
            LOG.fine ("gethered CRLs fulfill all revocation reasons, abandoning further CRL fetching");
            break inner;
            } // end if
          } // end for
        } // end for
      } // end for
    final Set<X509CRL> ret = Collections.unmodifiableSet (collected);
    LOG.exiting (CLASS_NAME, ENGINE_GET_CRLS_METHOD_NAME, ret);
    return ret;
    } // end method engineGetCRLs
  
  /**
   * Fetches CRL from LDAP server provided by given URI.  Returns empty array if given
   * URI contains no host
   * 
   * @param p_uri
   * @param p_selector
   * @return
   */
  protected X509CRL [] fetchCrlFromLdap (final URI p_uri, final CRLSelector p_selector)
    {
    LOG.entering (CLASS_NAME, "fetchCrlFromLdap", new Object [] {p_uri, p_selector});
    final String server = p_uri.getHost ();
    final int port = p_uri.getPort ();
    LOG.log (Level.FINE, "from URI ''{0}'', got server: ''{1}'' and port ''{2}''", new Object []{p_uri, server, port});
    if (server == null)
      {
      LOG.exiting (CLASS_NAME, "fetchCrlFromLdap", EMPTY_VAL);
      return new X509CRL [0];  // make this method lenient as this will be called from network fetching
      } // end if
    final LDAPCertStoreParameters ldapCertStoreParameters;
    if (port == -1)
      {
      ldapCertStoreParameters = new LDAPCertStoreParameters (server);
      } // end if
    else
      {
      ldapCertStoreParameters = new LDAPCertStoreParameters (server, port);
      } // end else
    final X509CRL [] ret = Handle.forGeneralSecurityException (new FetchFromLdap (p_selector, ldapCertStoreParameters));
    LOG.exiting (CLASS_NAME, "fetchCrlFromLdap", ret);
    return ret;
    } // end method fetchCrlFromLdap
  
  /**
   * Fetches CRL from network using LDAP URI, or URL for HTTP, HTTPS or FTP scheme,
   * and caches the result for given URI
   * 
   * @param p_uri
   * @param p_selector
   * @return
   */
  protected X509CRL [] fetchCrlFromNetwork (final URI p_uri, final CRLSelector p_selector)
    {
    LOG.entering (CLASS_NAME, "fetchCrlFromNetwork", new Object [] {p_uri, p_selector});
    final String scheme = p_uri.getScheme ();
    LOG.log (Level.FINE, "from URI ''{0}'', got scheme: ''{1}''", new Object[] {p_uri, scheme});
    final X509CRL [] ret;
    if ("ldap".equalsIgnoreCase (scheme))
      {
      ret = fetchCrlFromLdap (p_uri, p_selector);
      } // end if
    else
      {
      ret = fetchCrlFromUrl (p_uri, p_selector);
      } // end else
    CRL_CACHE.cache (p_uri, ret);
    LOG.exiting (CLASS_NAME, "fetchCrlFromNetwork", ret);
    return ret;
    } // end method fetchCrlFromNetwork
  
  /**
   * Fetches CRL using URL connection.  Returns empty array if given URI does not
   * use HTTP, HTTPS or FTP scheme
   * 
   * @param p_uri
   * @param p_selector
   * @return
   */
  protected X509CRL [] fetchCrlFromUrl (final URI p_uri, final CRLSelector p_selector)
    {
    LOG.entering (CLASS_NAME, "fetchCrlFromUrl", new Object [] {p_uri, p_selector});
    if (!isNetworkScheme (p_uri.getScheme ()))
      {
      LOG.log (Level.WARNING, "URI ''{0}'' does not use HTTP, HTTPS or FTP scheme, not fetching CRL from it", p_uri);
      LOG.exiting (CLASS_NAME, "fetchCrlFromUrl", EMPTY_VAL);
      return new X509CRL [0];  // lenient, as this will be called from network fetching
      } // end if
    final InputStream inputStream;
    try
      {
      final URL url = p_uri.toURL ();
      if (m_authenticator != null)
        {
        Authenticator.setDefault (m_authenticator);
        } // end if
      final URLConnection urlConnection;
      if (m_proxy == null)
        {
        urlConnection = url.openConnection ();
        } // end if
      else
        {
        urlConnection = url.openConnection (m_proxy);
        } // end else
      inputStream = urlConnection.getInputStream ();
      } // end try
    catch (final IOException ioe)
      {
      LOG.log (Level.WARNING,
                new StringBuilder ()
                .append ("caught IOException while trying to read from URI: '")
                .append (p_uri)
                .append ("', throbbing merrily along in the high seas")
                .toString(),
                ioe);
      return new X509CRL[0];  // we're lenient in this implementation, don't crash on this one!
      } // end catch
    final X509CRL crl;
    // the stream, and with it the connection, is released once the CRL is read, or reading fails
    try (inputStream)
      {
      crl = Handle.forGeneralSecurityException (new Handle.Callback<X509CRL, GeneralSecurityException> ()
        {
        public X509CRL perform () throws GeneralSecurityException
          {
          return (X509CRL) m_certificateFactory.generateCRL (inputStream);
          } // end method perform
      });
      } // end try
    catch (final IOException ioe)
      {
      LOG.log (Level.WARNING, "caught IOException while closing the stream of URI: '" + p_uri + "'", ioe);
      return new X509CRL[0];
      } // end catch
    if (p_selector.match (crl))
      {
      LOG.exiting (CLASS_NAME, "fetchCrlFromUrl", crl);
      return new X509CRL [] {crl};
      } // end if
    LOG.exiting (CLASS_NAME, "fetchCrlFromUrl", EMPTY_VAL);
    return new X509CRL [0];
    } // end method fetchCrlFromUrl
  
  /**
   * Returns whether given URI scheme is one used for fetching CRLs over network by URL
   * 
   * @param p_scheme
   * @return
   */
  private static boolean isNetworkScheme (final String p_scheme)
    {
    return "http".equalsIgnoreCase (p_scheme)
        || "https".equalsIgnoreCase (p_scheme)
        || "ftp".equalsIgnoreCase (p_scheme);
    } // end method isNetworkScheme
  
  
  /**
   * Fetches CRLs from memory: those from the cert stores that match given selector
   * at the validation date, and those cached for given URI that have not expired yet
   * 
   * @param p_uri
   * @param p_selector
   * @return
   */
  protected X509CRL [] fetchFromMemory (final URI p_uri, final X509CRLSelector p_selector)
    {
    LOG.entering (CLASS_NAME, "fetchFromMemory", new Object [] {p_uri, p_selector});
    // we'll use the selector with our validation date
    final X509CRLSelector selectorForMemory = (X509CRLSelector) p_selector.clone ();
    final Date validationTime = m_validationDate == null ? new Date () : m_validationDate;
    selectorForMemory.setDateAndTime (validationTime);
    final Set<X509CRL> fromMemory = new HashSet<X509CRL> ();
    for (final CertStore store : m_stores)
      {
      try
        {
        final Collection<? extends X509CRL> crlsFromStores = (Collection<? extends X509CRL>) store.getCRLs (selectorForMemory);
        if (LOG.isLoggable (Level.FINER))
          {
          LOG.log (Level.FINER, "from cert store: {0} got {1} CRLs", new Object [] {store, crlsFromStores.size ()});
          int count = 0;
          for (final X509CRL crl : crlsFromStores)
            {
            LOG.log (Level.FINER, "CRL[{0}]: {1}", new Object[] {count++, crl});
            } // end for
          } // end if
        fromMemory.addAll (crlsFromStores);
        } // end try
      catch (final CertStoreException cse)
        {
        LOG.log (Level.WARNING, "caught CertStoreException, moving along", cse);
        } // end catch
      } // end for each
    // now fetch from crl cache
    final X509CRL [] fromCache = CRL_CACHE.retrieve (p_uri);
    for (final X509CRL crl : fromCache)
      {
      final Date nextUpdate = crl.getNextUpdate ();
      if (nextUpdate != null && validationTime.before (nextUpdate))
        {
        // CRL has not expired yet, it should be used; one without nextUpdate is not, as the
        // selector above does not take it from the stores either
        fromMemory.add (crl);
        } // end if
      } // end for
    final X509CRL [] ret = fromMemory.toArray (new X509CRL [fromMemory.size ()]);
    LOG.exiting (CLASS_NAME, "fetchFromMemory", fromMemory);
    return ret;
    } // end method fetchFromMemory
  
  /**
   * Returns A INTERSECT B
   * @param p_ary1
   * @param p_ary2
   * @return
   */
  protected Object [] intersect (final Object [] p_ary1, final Object [] p_ary2)
    {
    final Set<Object> set1 = setOf (p_ary1);
    final Set<Object> set2 = setOf (p_ary2);
    set1.retainAll (set2);
    return set1.toArray (new Object [set1.size ()]);
    } // end method intersect
  
  /**
   * Checks whether given reason mask is valid with respect to distribution point and
   * given CRL. If it is, it will add the interim reasons mask to it and it will return true, 
   * otherwise it'll return false;
   * 
   * @param p_certificate        - certificate for which CRL checking is performed
   * @param p_reasonsMask        - current reasons mask
   * @param p_distributionPoint  - certificate's distribution point
   * @param p_crl                - CRL to check
   * @param p_implementation     - {@link CrlImplementation} instance used to access implementation specific behaviour
   * @return whether CRL is valid for given certificate and distribution point
   * @throws CertStoreException if anything goes bad (if anything can go bad here)
   */
  protected boolean isValidFor (final X509Certificate p_certificate,
                                final Set<RevocationReason> p_reasonsMask,
                                final DistributionPoint p_distributionPoint,
                                final X509CRL p_crl,
                                final CrlImplementation p_implementation) throws CertStoreException
    {
    LOG.entering (CLASS_NAME, IS_VALID_FOR_METHOD_NAME, new Object [] {   p_certificate,
                                                                          p_reasonsMask,
                                                                          p_distributionPoint,
                                                                          p_crl, 
                                                                          p_implementation});
    final X500Principal crlDistributionPointIssuer = p_distributionPoint.getCrlIssuerX500Principal ();
    final IssuingDistributionPoint issuingDistributionPoint = p_implementation.findIssuingDistributionPointIn (p_crl);
    
    final X500Principal crlIssuer = p_crl.getIssuerX500Principal ();
    final String crlIssuerName = crlIssuer.getName ();
    if (crlDistributionPointIssuer == null)
      {
      final X500Principal certificateIssuer = p_certificate.getIssuerX500Principal ();
      final String certificateIssuerName = certificateIssuer.getName ();
      if (!certificateIssuerName.equals (crlIssuerName))
        {
        LOG.log (Level.FINE,
                  "distribution point does not include cRLIssuer, so the certificate's issuer ({0}) should match CRL's issuer ({1}), but it does not",
                  new Object[]{certificateIssuerName, crlIssuerName});
        LOG.exiting (CLASS_NAME, IS_VALID_FOR_METHOD_NAME, Boolean.valueOf (false));
        return false;
        } // end if
      // we'll definitely check CRL's signature later
      } // end if
    else
      {
      final String crlDistributionPointIssuerName = crlDistributionPointIssuer.getName ();
      if (!crlDistributionPointIssuerName.equals (crlIssuerName))
        {
        LOG.log (Level.FINE,
                  "distribution point includes cRLIssuer, so the cRLIssuer in distribution point ({0}) should match CRL's issuer ({1}), but it does not",
                  new Object[]{crlDistributionPointIssuerName, crlIssuerName});
        LOG.exiting (CLASS_NAME, IS_VALID_FOR_METHOD_NAME, Boolean.valueOf (false));
        return false;
        } // end if
      if (issuingDistributionPoint == null || !issuingDistributionPoint.isIndirect ())
        {
        LOG.log (Level.FINE,
                  "issuing distribution point ({0}) is either null or it is direct (not indirect), whilst distribution point contains cRLIssuer ({1})",
                  new Object[] {issuingDistributionPoint, crlDistributionPointIssuerName});
        LOG.exiting (CLASS_NAME, IS_VALID_FOR_METHOD_NAME, Boolean.valueOf (false));
        return false;
        } // end if
      // Otherwise, the CRL must be an indirect CRL
      } // end else
    if (issuingDistributionPoint != null)
      {
      final Object [] issuingDistributionPointNames = issuingDistributionPoint.getDistributionPointNames ();
      if (issuingDistributionPointNames.length != 0)
        {
        final Object [] distributionPointNames = p_distributionPoint.getDistributionPointNames ();
        if (distributionPointNames.length == 0)
          {
          final Set<Object> issuingDistributionPointNamesAsSet = setOf (issuingDistributionPointNames);
          // if the distribution point does not include any names, the names in the
          // issuing distribution point must include the CRL issuer
          if (!issuingDistributionPointNamesAsSet.contains (crlIssuerName))
            {
            LOG.log (Level.FINE,
                      "CRL contains issuing distribution point and it contains distribution point names -- thus those should contain CRL issuer name ({0}), but they do not, the contents is: {1}",
                      new Object [] {crlIssuerName, issuingDistributionPointNamesAsSet});
            LOG.exiting (CLASS_NAME, IS_VALID_FOR_METHOD_NAME, Boolean.valueOf (false));
            return false;
            } // end if
          } // end if
        else
          {
          final Object [] intersectionOfNames = intersect (issuingDistributionPointNames, distributionPointNames);
          if (intersectionOfNames.length == 0)
            {
            LOG.log (Level.FINE,
                      "CRL contains issuing distribution point and it contains distribution point names ({0}), and distribution point contains issuing distribution point names ({1}), but the intersection of both is empty set",
                      new Object [] {setOf (issuingDistributionPointNames), setOf (distributionPointNames)});
            LOG.exiting (CLASS_NAME, IS_VALID_FOR_METHOD_NAME, Boolean.valueOf (false));
            return false;
            } // end if
          } // end else
        } // end if
      // check issuing distribution point properties
      final boolean onlyContainsUserCerts = issuingDistributionPoint.isOnlyContainsUserCerts ();
      if (onlyContainsUserCerts && p_certificate.getBasicConstraints () >= 0)
        {
        LOG.fine ("CRL, according to issuing distribution point, will contain only user certificates, but we are searching for CRL for non-user certificate");
        LOG.exiting (CLASS_NAME, IS_VALID_FOR_METHOD_NAME, Boolean.valueOf (false));
        return false;
        } // end if
      final boolean onlyContainsCACerts = issuingDistributionPoint.isOnlyContainsCaCerts ();
      if (onlyContainsCACerts && p_certificate.getBasicConstraints () < 0)
        {
        LOG.fine ("CRL, according to issuing distribution point, will contain only non-user certificates, but we are searching for CRL for user certificate");
        LOG.exiting (CLASS_NAME, IS_VALID_FOR_METHOD_NAME, Boolean.valueOf (false));
        return false;
        } // end if
      final boolean onlyContainsAttributeCerts = issuingDistributionPoint.isOnlyContainsAttributeCerts ();
      if (onlyContainsAttributeCerts)
        {
        LOG.fine ("CRL, according to issuing distribution point, will contain only attribute certificates, we are not interested in those");
        LOG.exiting (CLASS_NAME, IS_VALID_FOR_METHOD_NAME, Boolean.valueOf (false));
        return false;
        } // end if
      } // end if
    // ok, we are now sure that the distribution point is good
    Set<RevocationReason> interimReasonsMask = EnumSet.noneOf (RevocationReason.class);
    final Set<RevocationReason> reasonsInDistributionPoint = p_distributionPoint.getReasons ();
    LOG.log (Level.FINE, "revocation reasons found in certificate's distribution point: {0}", reasonsInDistributionPoint);
    if (issuingDistributionPoint != null)
      {
      final Set<RevocationReason> onlySomeReasons = issuingDistributionPoint.getOnlySomeReasons ();
      LOG.log (Level.FINE, "revocation reasons found in CRL's issuing distribution point: {0}", onlySomeReasons);
      // now lets do the (DP ∩ DCRL)
      if (onlySomeReasons != null && reasonsInDistributionPoint != null && !reasonsInDistributionPoint.isEmpty ())
        {
        onlySomeReasons.retainAll (reasonsInDistributionPoint);
        interimReasonsMask = onlySomeReasons;
        } // end if
      else if (onlySomeReasons != null && (reasonsInDistributionPoint == null || reasonsInDistributionPoint.isEmpty ()))
        {
        interimReasonsMask = onlySomeReasons;
        } // end else
      else
        {
        // neither limits the reasons (null or empty): all of them
        interimReasonsMask = reasonsInDistributionPoint == null || reasonsInDistributionPoint.isEmpty () ? ALL_REASONS : reasonsInDistributionPoint;  // discard the second part of equation (DP ∩ DCRL) ∪ RCRL
        } // end else
      } // end if
    else
      {
      // (DP ∩ DCRL) = DP (no DCRL), so now we have to RCRL
      // if reasons is null, then RCRL is set of all revocation reasons!
      if (reasonsInDistributionPoint == null || reasonsInDistributionPoint.isEmpty ())
        {
        interimReasonsMask = ALL_REASONS;
        } // end if
      else
        {
        interimReasonsMask = reasonsInDistributionPoint; // discard the second part of equation (DP ∩ DCRL) ∪ RCRL
        } // end else
      } // end else
    LOG.log (Level.FINE, "computed interim reasons mask: {0}", interimReasonsMask);
    boolean foundExcluded = false;
    for (final RevocationReason reason : interimReasonsMask)
      {
      if (!p_reasonsMask.contains (reason))
        {
        foundExcluded = true;
        break;
        } // end if
      } // end for
    if (!foundExcluded)
      {
      LOG.fine ("did not find any revocation reason in this CRL that was not covered by the CRLs already collected");
      LOG.exiting (CLASS_NAME, IS_VALID_FOR_METHOD_NAME, Boolean.valueOf (false));
      return false;
      } // end if
    // now lets do make sure we have a chain for the certificate that we can use to validate CRL
    // i.e. to make sure the CRL signature is valid
    final List<X509Certificate> trustAnchorCerts = new ArrayList<X509Certificate> ();
    for (final TrustAnchor trustAnchor : m_trustAnchors)
      {
      final X509Certificate trustedCert = trustAnchor.getTrustedCert ();
      trustAnchorCerts.add (trustedCert);
      } // end for
    final CollectionCertStoreParameters collectionCertStoreParameters = new CollectionCertStoreParameters (trustAnchorCerts);
    final CertStore trustAnchorsCertStore = Handle.forGeneralSecurityException (new CreateCollectionCertStore (collectionCertStoreParameters));
    final X509CertSelector certSelector = new X509CertSelector ();
    certSelector.setKeyUsage (CRL_SIGN_KEY_USAGE);
    certSelector.setSubject (crlIssuer);
    final Collection<? extends Certificate> certificateFromTrustAnchors = trustAnchorsCertStore.getCertificates (certSelector);
    final PublicKey publicKey;
    if (certificateFromTrustAnchors.isEmpty ())
      {
      publicKey = validateCaChainFor (certSelector, trustAnchorsCertStore);
      if (publicKey == null)
        {
        LOG.log (Level.WARNING, "unable to locate or validate certificate that is issuing this CRL, issuer name was: ''{0}''", crlIssuer);
        return false;
        } // end if
      } // end if
    else
      {
      final Certificate certificate = certificateFromTrustAnchors.iterator ().next ();
      publicKey = certificate.getPublicKey ();
      } // end else
    final boolean crlVerified = Handle.forGeneralSecurityException (new VerifyCrlSignature (publicKey, p_crl)).booleanValue ();
    if (!crlVerified)
      {
      LOG.log (Level.WARNING, "crl {0} fails verification with public key {1}", new Object[] {p_crl, publicKey});
      LOG.exiting (CLASS_NAME, IS_VALID_FOR_METHOD_NAME, Boolean.valueOf (false));
      return false;
      } // end if
    // oh yeah, we're golden!
    p_reasonsMask.addAll (interimReasonsMask);
    LOG.exiting (CLASS_NAME, IS_VALID_FOR_METHOD_NAME, Boolean.valueOf (true));
    return true;
    } // end method isValidFor
  
  /**
   * Returns set of objects given objects in {@code p_ary}.  The equality imposed
   * on return set's elements will be the same as in given array's elements
   * @param p_ary
   * @return Set with same unique elements as the array
   */
  protected <T> Set<T> setOf (final T [] p_ary)
    {
    return new HashSet<T> (Arrays.asList (p_ary));
    } // end method setOf
  
  /**
   * Attempts to build and validate certificate chain for given {@code CertSelector}.  This method will essentially
   * search through certs and crls in cert stores provided as well as trust anchors provided to get to the correct
   * public key that can be used to verify CRL signature.
   * 
   * @param p_certSelector  - cert selector used to locate the certificate of CRL issuer
   * @param p_trustAnchors  - trust anchors (cert store) to use that contains <code>TrustAnchor</code> certificates
   * @return {@code PublicKey} of entity that <b>must be able</b> to verify the CRL signature or NULL
   *         if it is not possible to build valid certificate chain
   * 
   * @throws CertStoreException when unable to build/validate CA cert chain
   */
  protected PublicKey validateCaChainFor (final CertSelector p_certSelector, final CertStore p_trustAnchors)
                                                                                               throws CertStoreException 
    {
    final PKIXBuilderParameters certPathParams = Handle.forGeneralSecurityException (new Handle.Callback<PKIXBuilderParameters, GeneralSecurityException> ()
      {
      public PKIXBuilderParameters perform () throws GeneralSecurityException
        {
        return new PKIXBuilderParameters (m_trustAnchors, p_certSelector);
        } // end method perform
      });
    final List<CertStore> certStores = new ArrayList<CertStore> (m_stores);
    certStores.add (p_trustAnchors);  // just in case this itself contains intermediary certs
    certPathParams.setCertStores (certStores);
    certPathParams.setRevocationEnabled (false);  // CRL revocation is sufficient :) -- we do not want this to fetch CRLs as well!
    certPathParams.setMaxPathLength (-1);
    certPathParams.addCertPathChecker (new CrlRevocationChecker (m_trustAnchors, m_stores, m_validationDate, m_proxy, m_authenticator));
    if (m_validationDate != null)
      {
      certPathParams.setDate (m_validationDate);
      } // end if
    final CertPathBuilder certPathBuilder = Handle.forGeneralSecurityException (new CreateCertPathBuilder ());
    final CertPathBuilderResult certPathBuilderResult;
    try
      {
      certPathBuilderResult = certPathBuilder.build (certPathParams);
      } // end try
    catch (final CertPathBuilderException cpbe)
      {
      LOG.log (Level.WARNING, "caught CertPathBuilderException while trying to build cert path", cpbe);
      LOG.exiting (CLASS_NAME, IS_VALID_FOR_METHOD_NAME, Boolean.valueOf (false));
      return null;
      } // end catch
    catch (final InvalidAlgorithmParameterException iape)
      {
      LOG.log (Level.WARNING, "caught InvalidAlgorithmParameterException while trying to build cert path", iape);
      final CertStoreException cpe = new CertStoreException (iape);
      LOG.throwing (CLASS_NAME, IS_VALID_FOR_METHOD_NAME, cpe);
      throw cpe;
      } // end catch
    final CertPath certPath = certPathBuilderResult.getCertPath ();
    final CertPathValidator certPathValidator = Handle.forGeneralSecurityException (new CreateCertPathValidator ());
    final PKIXCertPathValidatorResult validatorResult;
    try
      {
      validatorResult = (PKIXCertPathValidatorResult) certPathValidator.validate (certPath, certPathParams);
      } // end try
    catch (final CertPathValidatorException cpve)
      {
      LOG.log (Level.WARNING, "caught CertPathValidatorException while trying to build cert path", cpve);
      LOG.exiting (CLASS_NAME, IS_VALID_FOR_METHOD_NAME, Boolean.valueOf (false));
      return null;
      } // end catch
    catch (final InvalidAlgorithmParameterException iape)
      {
      LOG.log (Level.WARNING, "caught InvalidAlgorithmParameterException while trying to build cert path", iape);
      final CertStoreException cpe = new CertStoreException (iape);
      LOG.throwing (CLASS_NAME, IS_VALID_FOR_METHOD_NAME, cpe);
      throw new CertStoreException (iape);
      } // end catch
    // building and verification of certificate chain was successful
    return validatorResult.getPublicKey ();
    } // end method validateCaChainFor
  
  } // end class CrlDistributionPointCertStore
