/*
 * Converts internal IBM JDK X.509 objects into this library's own CRL types, reaching them only
 * through reflection via ClassUtils so the class still loads where those types are absent. A
 * static initialiser resolves each internal class once and leaves any that fails to load as null;
 * isApplicable looks only for the IBMJCE provider. gatherCrlDistributionPointsFrom reads a
 * certificate's distribution point extension and converts each point through
 * readDistributionPoint, readCrlIssuer and readReasonFlags. findReasonCodeIn and
 * findIssuingDistributionPointIn decode CRL entry and CRL extensions from their DER bytes. Work
 * that throws checked exceptions runs inside small Handle callbacks, so failures reach callers as
 * unchecked exceptions.
 */
package net.dorlavan.pki.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Class intended to handle IBM-specific methods necessary to
 * handle CRLs.
 */
final class IbmCrlImplementation
  implements CrlImplementation {
  /**
   * Specialised callback, designed to create an X500Principal
   * from some IBM-specific concept of an X.500 name in DER form.
   */
  private static final class CreateIssuer
    implements Handle.Callback<X500Principal, IOException> {
    /**
     * The IBM name object; perform relies only on it having an encode method that accepts a DER
     * output stream.
     */
    private final Object m_x500Name;

    public CreateIssuer(final Object p_x500Name) {
      m_x500Name = p_x500Name;
    }

    public X500Principal perform()
      throws IOException {
      // Encoding into a fresh DER stream yields the DER bytes that the X500Principal(byte[])
      // constructor parses; an IOException here is rethrown by Handle.forIo as an
      // IllegalStateException.
      final Object derOutputStream = ClassUtils.newObjectOf(DER_OUTPUT_STREAM_TYPE);
      ClassUtils.invokeMethodOn(m_x500Name, "encode", derOutputStream);
      final byte[] encoded = (byte[])ClassUtils.invokeMethodOn(derOutputStream, "toByteArray");
      return new X500Principal(encoded);
    }
  }

  /**
   * Callback to obtain CRL distribution points.
   */
  private static final class GetDistributionPoints
    implements Handle.Callback<Object[], GeneralSecurityException> {
    private final X509Certificate m_certificate;

    public GetDistributionPoints(final X509Certificate p_certificate) {
      m_certificate = p_certificate;
    }

    public Object[] perform()
      throws GeneralSecurityException {
      // toImpl turns any X509Certificate into the IBM implementation, which hands back decoded
      // extension objects rather than raw bytes.
      final Object certificateImpl = ClassUtils.invokeMethodIn(X509_CERT_IMPL_TYPE, "toImpl", m_certificate);
      final Object crlDistributionPointExtension = ClassUtils.invokeMethodOn(certificateImpl, "getExtension", CRL_DISTRIBUTION_POINT_OID);
      // A certificate without the extension yields an empty array, so
      // gatherCrlDistributionPointsFrom returns an empty result instead of failing.
      if (crlDistributionPointExtension == null)
        return new Object[0];
      else
        return (Object[])ClassUtils.invokeMethodOn(crlDistributionPointExtension, "getDistributionPoints");
    }
  }

  /**
   * Callback to build the IBM-specific CRL reason code extension
   * from the DER-encoded extension value of a CRL entry.
   */
  private static final class CreateReasonCodeExtension
    implements Handle.Callback<Object, IOException> {
      private final byte[] m_extensionValue;

      public CreateReasonCodeExtension(final byte[] p_extensionValue) {
        // Cloned so that later changes to the caller's array cannot alter the bytes before perform
        // runs.
        m_extensionValue = p_extensionValue.clone();
      }

      public Object perform()
        throws IOException {
        // getExtensionValue returns the extension wrapped in an OCTET STRING; unwrapping it gives
        // the inner bytes, which are passed with criticality false to the reason code extension
        // constructor.
        final Object derValue = ClassUtils.newObjectOf(DER_VALUE_TYPE, new Object[] { m_extensionValue });
        final byte[] octetString = (byte[])ClassUtils.invokeMethodOn(derValue, "getOctetString");
        return ClassUtils.newObjectOf(CRL_REASON_CODE_EXTENSION_TYPE, false, octetString);
      }
  }

  /**
   * Callback to allow us to retrieve the name of an
   * IBM-specific concept of a distribution point.
   */
  private static final class GetDistributionPointName
    implements Handle.Callback<Object, GeneralSecurityException> {
    private final Object m_distributionPoint;

    public GetDistributionPointName(final Object p_distributionPoint) {
      m_distributionPoint = p_distributionPoint;
    }

    public Object perform()
      throws GeneralSecurityException {
      try {
        // Turning IllegalStateException into GeneralSecurityException routes it through
        // Handle.forGeneralSecurityException, whose last catch rethrows it wrapped in a new
        // IllegalStateException.
        return ClassUtils.invokeMethodOn(m_distributionPoint, GET_NAME_METHOD);
      } catch (final IllegalStateException e) {
        throw new GeneralSecurityException(e);
      }
    }
  }

  private static final String GET_METHOD = "get";
  private static final String GET_NAME_METHOD = "getName";
  private static final Object CRL_DISTRIBUTION_POINT_OID;
  private static final Class<Object> X509_CERT_IMPL_TYPE;
  private static final Class<OutputStream> DER_OUTPUT_STREAM_TYPE;
  private static final Class<Object> ISSUING_DISTRIBUTION_POINT_TYPE;
  private static final Class<Object> GENERAL_NAMES_TYPE;
  private static final Class<Object> CRL_REASON_CODE_EXTENSION_TYPE;
  private static final Class<Object> DER_VALUE_TYPE;

  static {
    // each IBM-specific type is left null when it cannot be loaded
    Object crlDistributionPointOid = null;
    try {
      final Class<Object> objectIdentifierType = ClassUtils.loadClass("com.ibm.security.util.ObjectIdentifier");
      crlDistributionPointOid = ClassUtils.invokeMethodIn(objectIdentifierType, "newInternal", new Object[] { new int[] { 2, 5, 29, 31 } });
    } catch (final IllegalArgumentException ignore) {
    }
    CRL_DISTRIBUTION_POINT_OID = crlDistributionPointOid;
    Class<Object> x509CertImplType = null;
    try {
      x509CertImplType = ClassUtils.loadClass("com.ibm.security.x509.X509CertImpl");
    } catch (final IllegalArgumentException ignore) {
    }
    X509_CERT_IMPL_TYPE = x509CertImplType;
    Class<OutputStream> derOutputStreamType = null;
    try {
      derOutputStreamType = ClassUtils.loadClass("com.ibm.security.util.DerOutputStream");
    } catch (final IllegalArgumentException ignore) {
    }
    DER_OUTPUT_STREAM_TYPE = derOutputStreamType;
    Class<Object> issuingDistributionPointType = null;
    try {
      issuingDistributionPointType = ClassUtils.loadClass("com.ibm.security.x509.IssuingDistributionPointExtension");
    } catch (final IllegalArgumentException ignore) {
    }
    ISSUING_DISTRIBUTION_POINT_TYPE = issuingDistributionPointType;
    Class<Object> generalNamesType = null;
    try {
      generalNamesType = ClassUtils.loadClass("com.ibm.security.x509.GeneralNames");
    } catch (final IllegalArgumentException ignore) {
    }
    GENERAL_NAMES_TYPE = generalNamesType;
    Class<Object> crlReasonCodeExtensionType = null;
    try {
      crlReasonCodeExtensionType = ClassUtils.loadClass("com.ibm.security.x509.CRLReasonCodeExtension");
    } catch (final IllegalArgumentException ignore) {
    }
    CRL_REASON_CODE_EXTENSION_TYPE = crlReasonCodeExtensionType;
    Class<Object> derValueType = null;
    try {
      derValueType = ClassUtils.loadClass("com.ibm.security.util.DerValue");
    } catch (final IllegalArgumentException ignore) {
    }
    DER_VALUE_TYPE = derValueType;
  }

  /**
   * Obtains the set of reason codes supported.
   * Note that the ReasonFlags value should come from an IBM-specific type.
   * @param p_reasonFlags the IBM-specific concept of reason flags
   * @return the supported revocation reasons
   */
  protected Set<RevocationReason> convertReasonFlags(final Object p_reasonFlags) {
    // Each call returns a new set. Null flags give null: every reason is covered.
    final Set<RevocationReason> reasons = new HashSet<RevocationReason>();
    if (p_reasonFlags == null)
      return null;
    final RevocationReason[] revocationReasons = RevocationReason.values();
    final Object reasonFlagsBitArray = ClassUtils.invokeMethodOn(p_reasonFlags, "getReasonFlags");
    final boolean[] reasonsAsBooleans = (boolean[])ClassUtils.invokeMethodOn(reasonFlagsBitArray, "toBooleanArray");
    // Flag i maps to revocationReasons[i], so the IBM bit order must match the declaration order
    // of RevocationReason; for example flags {false, true} give a set holding only the second
    // constant. A null boolean array gives an empty set, not null.
    for (int i = 0; reasonsAsBooleans != null && i < reasonsAsBooleans.length; ++i) {
      if (reasonsAsBooleans[i])
        reasons.add(revocationReasons[i]);
    }
    return reasons;
  }

  /**
   * Report if the IBM JDK/JRE seems to be in use.
   * This particular implementation is clearly a hack,
   * examining the IBM JCE provider.
   */
  public boolean isApplicable() {
    // Only the provider registration is checked; the internal types resolved in the static block
    // are not consulted.
    if (Security.getProvider("IBMJCE") != null)
      return true;
    else
      return false;
  }

  /**
   * Extracts the CRL issuer as a X500Principal from an
   * IBM-specific DistributionPoint type.
   * @param p_distributionPoint the IBM-specific DistributionPoint to examine
   * @return the X500 name of the issuer
   */
  protected X500Principal readCrlIssuer(final Object p_distributionPoint) {
    // Stays null when the point has no CRL issuer or when none of its names is a directory name.
    X500Principal crlIssuerX500Principal = null;
    final Object crlIssuer = ClassUtils.invokeMethodOn(p_distributionPoint, "getIssuer");
    if (crlIssuer != null) {
      final Iterator<?> crlIssuerNameIterator = (Iterator<?>)ClassUtils.invokeMethodOn(crlIssuer, "iterator");
      // The loop stops at the first GeneralName of type 4 (directory name) or when the names run
      // out, so any later directory names are ignored.
      do {
        if (!crlIssuerNameIterator.hasNext())
          break;
        final Object crlIssuerName = ClassUtils.invokeMethodOn(crlIssuerNameIterator, "next");
        final int type = (Integer)ClassUtils.invokeMethodOn(crlIssuerName, "getType");
        if (type == 4) {
          final Object x500Name = ClassUtils.invokeMethodOn(crlIssuerName, GET_NAME_METHOD);
          // Handle.forIo turns an encoding failure into an IllegalStateException.
          crlIssuerX500Principal = Handle.forIo(new CreateIssuer(x500Name));
          break;
        }
      } while (true);
    }
    return crlIssuerX500Principal;
  }

  public RevocationReason findReasonCodeIn(final X509CRLEntry p_crlEntry) {
    final byte[] extensionValue = p_crlEntry.getExtensionValue("2.5.29.21");
    if (extensionValue == null) {
      return RevocationReason.unspecified;
    } else {
      final Object crlReasonCodeExtension = Handle.forIo(new CreateReasonCodeExtension(extensionValue));
      // The reason is read as a named attribute through get, and fromCrlReason maps that integer
      // onto the enum.
      final Integer reason = (Integer)ClassUtils.invokeMethodOn(crlReasonCodeExtension, GET_METHOD, "reason");
      return RevocationReason.fromCrlReason(reason);
    }
  }

  public IssuingDistributionPoint findIssuingDistributionPointIn(final X509CRL p_crl) {
    final byte[] extensionValue = p_crl.getExtensionValue("2.5.29.28");
    if (extensionValue == null) {
      return null;
    } else {
      // This decoding mirrors CreateReasonCodeExtension but runs directly rather than through a
      // Handle callback.
      final Object derValue = ClassUtils.newObjectOf(DER_VALUE_TYPE, new Object[] { extensionValue });
      final byte[] octetString = (byte[])ClassUtils.invokeMethodOn(derValue, "getOctetString");
      final Object issuingDistributionPointExtension = ClassUtils.newObjectOf(ISSUING_DISTRIBUTION_POINT_TYPE, new Object[] { octetString });
      final Object distributionPoint = ClassUtils.invokeMethodOn(issuingDistributionPointExtension, "getDistributionPoint");
      // Only a distribution point given as GeneralNames, or none, is mapped. Any other form yields null.
      if (distributionPoint != null && !GENERAL_NAMES_TYPE.equals(distributionPoint.getClass()))
        return null;
      else {
        // With no distribution point the names set stays empty, so the result holds an empty array
        // rather than null.
        final Iterator<Object> generalNamesIterator = distributionPoint == null ? Collections.emptyIterator()
          : (Iterator<Object>)ClassUtils.invokeMethodOn(distributionPoint, "iterator");
        final Set<Object> distributionPointNames = new HashSet<Object>();
        while (generalNamesIterator.hasNext()) {
          final Object generalName = generalNamesIterator.next();
          final Object nameImpl = ClassUtils.invokeMethodOn(generalName, GET_NAME_METHOD);
          distributionPointNames.add(nameImpl);
        }
        // When limited_reasons is absent, convertReasonFlags returns null, meaning the reasons are
        // not restricted.
        final Object reasonFlags = ClassUtils.invokeMethodOn(issuingDistributionPointExtension, GET_METHOD, "limited_reasons");
        final Set<RevocationReason> revocationReasons = convertReasonFlags(reasonFlags);
        final Boolean indirectObj = (Boolean)ClassUtils.invokeMethodOn(issuingDistributionPointExtension, GET_METHOD, "indirect_crl");
        // A missing boolean attribute counts as true; for example a null indirect_crl gives
        // indirect true, and the two flags below are handled the same way.
        final boolean indirect = (indirectObj == null || indirectObj);
        final Boolean onlyContainsCaCertsObj = (Boolean)ClassUtils.invokeMethodOn(issuingDistributionPointExtension, GET_METHOD, "ca_certs_only");
        final boolean onlyContainsCaCerts = (onlyContainsCaCertsObj == null || onlyContainsCaCertsObj);
        final Boolean onlyContainsUserCertsObj = (Boolean)ClassUtils.invokeMethodOn(issuingDistributionPointExtension, GET_METHOD, "user_certs_only");
        final boolean onlyContainsUserCerts = (onlyContainsUserCertsObj == null || onlyContainsUserCertsObj);
        final Object[] distributionPointNamesAry = distributionPointNames.toArray(new Object[distributionPointNames.size()]);
        // The attribute-certificates flag is passed as a constant false because this method does
        // not read it from the extension.
        return new IssuingDistributionPoint(distributionPointNamesAry, revocationReasons, indirect, false, onlyContainsCaCerts, onlyContainsUserCerts);
      }
    }
  }

  public DistributionPoint[] gatherCrlDistributionPointsFrom(final X509Certificate p_certificate) {
    final Object[] distributionPoints = Handle.forGeneralSecurityException(new GetDistributionPoints(p_certificate));
    final List<DistributionPoint> crlDistributionPoints = new ArrayList<DistributionPoint>();
    // Points that readDistributionPoint rejects with null are dropped, so the result can be
    // shorter than the extension's list.
    for (final Object distributionPoint : distributionPoints) {
      final DistributionPoint distributionPointObject = readDistributionPoint(distributionPoint);
      if (distributionPointObject != null)
        crlDistributionPoints.add(distributionPointObject);
    }
    return crlDistributionPoints.toArray(new DistributionPoint[crlDistributionPoints.size()]);
  }

  /**
   * Reads the distribution point from the supplied
   * object representing a distribution point, but as used by the IBM JDK/JRE.
   * @param p_distributionPoint the IBM-specific concept of a distribution point
   * @return the cross-JDK distribution point generated
   */
  protected DistributionPoint readDistributionPoint(final Object p_distributionPoint) {
    final X500Principal crlIssuerX500Principal = readCrlIssuer(p_distributionPoint);
    final Set<RevocationReason> reasons = readReasonFlags(p_distributionPoint);
    // now for the distribution points themselves...
    final Set<URI> uris = new HashSet<URI>();
    final Set<Object> distributionPointNames = new HashSet<Object>();
    final Object name = Handle.forGeneralSecurityException(new GetDistributionPointName(p_distributionPoint));
    // A point that names only a CRL issuer has no name and, like one whose name is not
    // GeneralNames, is skipped.
    if (name == null || !GENERAL_NAMES_TYPE.equals(name.getClass()))
      return null;
    // Every general name is added to distributionPointNames, but only entries of type 6 (URI) are
    // also parsed into URIs.
    final Iterator<Object> generalNamesIterator = (Iterator<Object>)ClassUtils.invokeMethodOn(name, "iterator");
    while (generalNamesIterator.hasNext()) {
      final Object generalName = generalNamesIterator.next();
      final int type = (Integer)ClassUtils.invokeMethodOn(generalName, "getType"); 
      final Object nameImpl = ClassUtils.invokeMethodOn(generalName, GET_NAME_METHOD);
      distributionPointNames.add(nameImpl);
      if (type == 6) {
        // For URI entries the name object is fetched again, and its own getName gives the URI
        // text.
        final Object uriName = ClassUtils.invokeMethodOn(generalName, GET_NAME_METHOD);
        final String uriAsString = (String)ClassUtils.invokeMethodOn(uriName, GET_NAME_METHOD);
        final URI uri;
        try {
          // A malformed URI ends the whole conversion with an IllegalStateException instead of
          // skipping that one name.
          uri = new URI(uriAsString);
        } catch (final URISyntaxException e) {
          throw new IllegalStateException(e);
        }
        uris.add(uri);
      }
    }
    // Both collections are hash sets, so duplicate names collapse and the array order is
    // unspecified.
    final Object[] distributionPointNamesAry = distributionPointNames.toArray(new Object[distributionPointNames.size()]);
    final URI[] urisAry = uris.toArray(new URI[uris.size()]);
    return new DistributionPoint(crlIssuerX500Principal, reasons, distributionPointNamesAry, urisAry);
  }

  /**
   * Obtains the supported {@link RevocationReason}s
   * from an IBM-specific concept of a CRL distribution point.
   * @param p_distributionPoint the IBM-specific CRL distribution point
   * @return the supported revocation reasons
   */
  protected Set<RevocationReason> readReasonFlags(final Object p_distributionPoint) {
    // A null reasons object passes through convertReasonFlags unchanged and comes back as null.
    final Object reasonFlags = ClassUtils.invokeMethodOn(p_distributionPoint, "getReasons");
    return convertReasonFlags(reasonFlags);
  }
}
