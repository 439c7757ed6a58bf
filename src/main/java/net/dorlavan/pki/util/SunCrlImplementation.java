/*
 * Reads CRL-related X.509 data (the issuing distribution point of a CRL, the reason code of a CRL
 * entry, and the CRL distribution points of a certificate) by turning the input into internal
 * sun.security.x509 implementation objects and calling their methods by name through ClassUtils.
 * The constructor loads the three implementation classes once. Each public method then re-creates
 * its input from its encoding, or through toImpl for certificates, and walks the resulting
 * extension objects. Results become the library's own IssuingDistributionPoint, DistributionPoint
 * and RevocationReason values, with reason bit flags passing through convertReasonFlags.
 * isApplicable tells whether a provider named SUN is registered.
 */
package net.dorlavan.pki.util;

import static net.dorlavan.pki.util.Handle.forGeneralSecurityException;
import static net.dorlavan.pki.util.Handle.forIo;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

import net.dorlavan.pki.util.Handle.Callback;

/**
 * Crl impl specific for sun security provider.
 */
final class SunCrlImplementation implements CrlImplementation {
    /**
     * Callback that reads the "points" attribute of a CRL distribution points extension object
     * through its get method, so it can be passed to Handle.forIo as
     * gatherCrlDistributionPointsFrom does.
     */
    private static final class GetDistributionPoints implements Callback<List<Object>, IOException> {
        private final Object m_crlDistributionPointsExtension;

        public GetDistributionPoints(final Object p_crlDistributionPointsExtension) {
            m_crlDistributionPointsExtension = p_crlDistributionPointsExtension;
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<Object> perform() throws IOException {
            // The unchecked cast assumes the attribute is a List; its elements stay untyped and
            // readDistributionPoint later reads them one by one.
            return (List<Object>) ClassUtils.invokeMethodOn(m_crlDistributionPointsExtension, GET_METHOD, "points");
        }
    }

    /**
     * Callback reading the reason code of a CRL entry object; the Integer may be null, which
     * findReasonCodeIn maps to unspecified.
     */
    private static final class GetReasonCode implements Callback<Integer, IOException> {
        private final Object m_x509crlEntryImpl;

        public GetReasonCode(final Object p_x509crlEntryImpl) {
            m_x509crlEntryImpl = p_x509crlEntryImpl;
        }

        @Override
        public Integer perform() throws IOException {
            return (Integer) ClassUtils.invokeMethodOn(m_x509crlEntryImpl, "getReasonCode");
        }
    }

    private static final String     CLASS_NAME  = SunCrlImplementation.class.getName();
    private static final Logger     LOG         = Logger.getLogger(CLASS_NAME);

    /**
     * Name of the generic attribute getter on the extension objects, which is called with an
     * attribute name such as "points", "reasons" or "indirect_crl".
     */
    private static final String     GET_METHOD  = "get";


    /**
     * Each of the three implementation classes is loaded once in the constructor, and a field
     * stays null when its class cannot be loaded.
     */
    private final Class<X509Certificate> m_x509CertImpl;
    private final Class<X509CRL>         m_x509CrlImpl;
    private final Class<X509CRLEntry>    m_x509CrlEntryImpl;

    public SunCrlImplementation() {
        LOG.entering(CLASS_NAME, "<init>");
        Class<X509Certificate> certificateImpl = null;
        // Each load is guarded separately, so a missing class only logs a warning and leaves the
        // others loaded; construction itself does not fail because of it.
        try {
            certificateImpl = ClassUtils.loadClass("sun.security.x509.X509CertImpl");
        } catch (IllegalArgumentException e) {
            LOG.warning("unable to load sun.security.x509.X509CertImpl class");
        }
        m_x509CertImpl = certificateImpl;
        Class<X509CRL> crlImpl = null;
        try {
            crlImpl = ClassUtils.loadClass("sun.security.x509.X509CRLImpl");
        } catch (IllegalArgumentException e) {
            LOG.warning("unable to load sun.security.x509.X509CRLImpl class");
        }
        m_x509CrlImpl = crlImpl;
        Class<X509CRLEntry> crlEntryImpl = null;
        try {
            crlEntryImpl = ClassUtils.loadClass("sun.security.x509.X509CRLEntryImpl");
        } catch (IllegalArgumentException e) {
            LOG.warning("unable to load sun.security.x509.X509CRLEntryImpl class");
        }
        m_x509CrlEntryImpl = crlEntryImpl;
        LOG.exiting(CLASS_NAME, "<init>");
    }



    /**
     * Convert reason flags.
     *
     * @param p_reasonFlags
     *            masked flags.
     *
     * @return revocation reasons expanded.
     */
    protected Set<RevocationReason> convertReasonFlags(final boolean[] p_reasonFlags) {
        LOG.entering(CLASS_NAME, "convertReasonFlags", p_reasonFlags);
        // Absent flags give null: the point or CRL covers every reason.
        if (p_reasonFlags == null) {
            LOG.exiting(CLASS_NAME, "convertReasonFlags", null);
            return null;
        }
        final Set<RevocationReason> reasons = new HashSet<RevocationReason>();
        // Flag i maps to the i-th RevocationReason constant. So the enum's declaration order must
        // match the bit order of the flags, and the array may be no longer than the enum. Example:
        // {false, true} yields a set holding values()[1].
        final RevocationReason[] revocationReasons = RevocationReason.values();
        for (int i = 0; i < p_reasonFlags.length; i++) {
            if (p_reasonFlags[i]) {
                reasons.add(revocationReasons[i]);
            }
        }
        LOG.exiting(CLASS_NAME, "convertReasonFlags", reasons);
        return reasons;
    }

    /**
     * Find issuing distribution point into CRL extension.
     *
     * @param p_crl
     *            crl from which extension is loaded.
     *
     * @return issuing distribution point.
     */
    @SuppressWarnings("unchecked")
    public IssuingDistributionPoint findIssuingDistributionPointIn(final X509CRL p_crl) {
        LOG.entering(CLASS_NAME, "findIssuingDistributionPointIn", p_crl);

        // Only the DER encoding of p_crl is used, so its concrete class does not matter here; a
        // failure in encoding or construction goes to Handle.forGeneralSecurityException.
        final Object x509crlImpl = forGeneralSecurityException(new Callback<Object, GeneralSecurityException>() {
            @Override
            public Object perform() throws GeneralSecurityException {
                final byte[] encoded = p_crl.getEncoded();
                return ClassUtils.newObjectOf(m_x509CrlImpl, encoded);
            }
        });

        final IssuingDistributionPoint ret = forIo(new Callback<IssuingDistributionPoint, IOException>() {
            @SuppressWarnings("boxing")
            @Override
            public IssuingDistributionPoint perform() throws IOException {
                final Object issuingDistributionPointExtension =
                        ClassUtils.invokeMethodOn(x509crlImpl, "getIssuingDistributionPointExtension");
                // A null extension means the CRL has no issuing distribution point, and the method
                // then returns null rather than an empty object.
                if (issuingDistributionPointExtension == null) {
                    return null;
                }
                final Object distributionPointName = ClassUtils.invokeMethodOn(issuingDistributionPointExtension,
                        GET_METHOD, "point");
                // An issuing distribution point may carry no distributionPoint name at all.
                final Object fullName = distributionPointName == null ? null
                        : ClassUtils.invokeMethodOn(distributionPointName, "getFullName");
                // Names go into a HashSet, so duplicate names collapse into one and the array
                // built from it has no fixed order.
                final Set<Object> distributionPointNames = new HashSet<Object>();
                if (fullName != null) {
                    for (final Iterator<?> namesIterator =
                            (Iterator<?>) ClassUtils.invokeMethodOn(fullName, "iterator"); namesIterator.hasNext();) {
                        final Object name = namesIterator.next();
                        // Only the inner name object of each general name is kept, not its type;
                        // unlike readDistributionPoint, no URIs are picked out here.
                        final Object nameImpl = ClassUtils.invokeMethodOn(name, "getName");
                        distributionPointNames.add(nameImpl);
                    }
                }

                final Object reasonFlags = ClassUtils.invokeMethodOn(issuingDistributionPointExtension, GET_METHOD,
                        "reasons");
                Set<RevocationReason> revocationReasons = null;
                // When no reasons are present, the set stays null: the CRL covers every reason.
                if (reasonFlags != null) {
                    final boolean[] flags = (boolean[]) ClassUtils.invokeMethodOn(reasonFlags, "getFlags");
                    revocationReasons = convertReasonFlags(flags);
                }

                Boolean indirectObj = (Boolean) ClassUtils.invokeMethodOn(issuingDistributionPointExtension, GET_METHOD,
                        "indirect_crl");
                // This flag and the three read below each become true when their attribute is
                // absent (null), while a present value is unboxed as is. For example, an
                // indirect_crl of null gives indirect true, and Boolean.FALSE gives false.
                boolean indirect = indirectObj == null ? true : indirectObj;
                Boolean onlyContainsAttributeCertsObj = (Boolean) ClassUtils.invokeMethodOn(issuingDistributionPointExtension, GET_METHOD,
                        "only_attribute_certs");
                boolean onlyContainsAttributeCerts = onlyContainsAttributeCertsObj == null ? true : onlyContainsAttributeCertsObj;
                Boolean onlyContainsCaCertsObj = (Boolean) ClassUtils.invokeMethodOn(issuingDistributionPointExtension, GET_METHOD,
                        "only_ca_certs");
                boolean onlyContainsCaCerts = onlyContainsCaCertsObj == null ? true : onlyContainsCaCertsObj;
                Boolean onlyContainsUserCertsObj = (Boolean) ClassUtils.invokeMethodOn(issuingDistributionPointExtension, GET_METHOD,
                        "only_user_certs");
                boolean onlyContainsUserCerts = onlyContainsUserCertsObj == null ? true : onlyContainsUserCertsObj;
                final Object[] distributionPointNamesAry = distributionPointNames
                        .toArray(new Object[distributionPointNames.size()]);
                return new IssuingDistributionPoint(distributionPointNamesAry, revocationReasons,
                        indirect, onlyContainsAttributeCerts, onlyContainsCaCerts, onlyContainsUserCerts);
            }
        });

        LOG.exiting(CLASS_NAME, "findIssuingDistributionPointIn", ret);
        return ret;
    }

    /**
     * Find reason code enum in crl entry.
     *
     * @param p_crlEntry
     *            crl entry from which reason code is loaded.
     *
     * @return reason code enum.
     */
    public RevocationReason findReasonCodeIn(final X509CRLEntry p_crlEntry) {
        LOG.entering(CLASS_NAME, "findReasonCodeIn", p_crlEntry);
        // The entry is re-created the same way as a CRL: its encoding is fed to the constructor of
        // the internal entry class.
        final Object x509crlEntryImpl = forGeneralSecurityException(new Callback<Object, GeneralSecurityException>() {
            @Override
            public Object perform() throws GeneralSecurityException {
                final byte[] encoded = p_crlEntry.getEncoded();
                return ClassUtils.newObjectOf(m_x509CrlEntryImpl, encoded);
            }
        });

        final Integer reasonCode = forIo(new GetReasonCode(x509crlEntryImpl));
        if (reasonCode == null) {
            LOG.exiting(CLASS_NAME, "findReasonCodeIn", RevocationReason.unspecified);
            return RevocationReason.unspecified;
        }
        // A non-null code is translated by RevocationReason.fromCrlReason; a null code has already
        // returned unspecified above.
        final RevocationReason ret = RevocationReason.fromCrlReason(reasonCode);
        LOG.exiting(CLASS_NAME, "findReasonCodeIn", ret);
        return ret;
    }


    /**
     * Collect all CRL distribution points from certificate.
     *
     * @param p_certificate
     *            certificate.
     *
     * @return distribution points.
     */
    @SuppressWarnings("unchecked")
    public DistributionPoint[] gatherCrlDistributionPointsFrom(final X509Certificate p_certificate) {
        LOG.entering(CLASS_NAME, "gatherCrlDistributionPointsFrom", p_certificate);
        // The certificate itself, not its encoding, is passed to the static toImpl method of the
        // internal certificate class, and the distribution points extension is read from the
        // result.
        final Object crlDistributionPointsExtension = forGeneralSecurityException(new Callback<Object, GeneralSecurityException>() {
            @Override
            public Object perform() throws GeneralSecurityException {
                final Object certificateImpl = ClassUtils.invokeMethodIn(m_x509CertImpl, "toImpl", p_certificate);
                return ClassUtils.invokeMethodOn(certificateImpl, "getCRLDistributionPointsExtension");
            }
        });
        // A certificate without the extension yields an empty array, never null, so the result can
        // be looped over directly.
        if (crlDistributionPointsExtension == null) {
            return new DistributionPoint[0];
        }

        final List<Object> distributionPoints = forIo(new GetDistributionPoints(crlDistributionPointsExtension));
        final List<DistributionPoint> crlDistributionPoints = new ArrayList<DistributionPoint>();
        // Points that readDistributionPoint rejects with null, meaning those without a full name,
        // are dropped, so the result can be shorter than the extension. For example, three points,
        // one of which lacks a full name, give an array of two.
        for (final Object distributionPoint : distributionPoints) {
            final DistributionPoint distributionPointObject = readDistributionPoint(distributionPoint);
            if (distributionPointObject != null) {
                crlDistributionPoints.add(distributionPointObject);
            }
        }
        final DistributionPoint[] ret = crlDistributionPoints.toArray(new DistributionPoint[crlDistributionPoints.size()]);
        LOG.exiting(CLASS_NAME, "gatherCrlDistributionPointsFrom", ret);
        return ret;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isApplicable() {
        LOG.entering(CLASS_NAME, "isApplicable");
        // Only the registration of a provider named "SUN" is checked; whether the constructor
        // managed to load its classes does not enter this answer.
        final boolean ret = Security.getProvider("SUN") != null;
        LOG.exiting(CLASS_NAME, "isApplicable", ret);
        return ret;
    }

    /**
     * Read crl issuer.
     *
     * @param p_distributionPoint
     *            distribution point.
     *
     * @return x500 principal.
     */
    @SuppressWarnings("unchecked")
    protected X500Principal readCrlIssuer(final Object p_distributionPoint) {
        LOG.entering(CLASS_NAME, "readCrlIssuer", p_distributionPoint);
        X500Principal crlIssuerX500Principal = null;
        final Object crlIssuer = ClassUtils.invokeMethodOn(p_distributionPoint, "getCRLIssuer");
        if (crlIssuer != null) {
            // Iteration stops at the first directory name, so with several of them only the first
            // becomes the issuer. With none, or with no CRL issuer at all, null is returned.
            for (final Iterator<?> crlIssuerNameIterator = (Iterator<?>) ClassUtils.invokeMethodOn(crlIssuer, "iterator"); crlIssuerNameIterator
                    .hasNext();) {
                final Object crlIssuerName = ClassUtils.invokeMethodOn(crlIssuerNameIterator, "next");
                // Unboxing the result of getType assumes the returned Integer is non-null.
                final int type = (Integer) ClassUtils.invokeMethodOn(crlIssuerName, "getType");
                // 4 = directory name
                if (type == 4) {
                    final Object x500Name = ClassUtils.invokeMethodOn(crlIssuerName, "getName");
                    crlIssuerX500Principal = (X500Principal) ClassUtils.invokeMethodOn(x500Name, "asX500Principal");
                    break;
                }
            }
        }
        LOG.exiting(CLASS_NAME, "readCrlIssuer", crlIssuerX500Principal);
        return crlIssuerX500Principal;
    }

    /**
     * Read distribution point.
     *
     * @param p_distributionPoint
     *            distribution point.
     *
     * @return distribution point object, or null if it has no full name.
     */
    @SuppressWarnings("unchecked")
    protected DistributionPoint readDistributionPoint(final Object p_distributionPoint) {
        LOG.entering(CLASS_NAME, "readDistributionPoint", p_distributionPoint);

        // Issuer and reasons are read before the full-name check, so they are computed even for a
        // point that is then rejected with null.
        final X500Principal crlIssuerX500Principal = readCrlIssuer(p_distributionPoint);

        final Set<RevocationReason> reasons = readReasonFlags(p_distributionPoint);

        final Set<URI> uris = new HashSet<URI>();
        final Set<Object> distributionPointNames = new HashSet<Object>();
        final Object fullName = ClassUtils.invokeMethodOn(p_distributionPoint, "getFullName");
        if (fullName == null) {
            LOG.exiting(CLASS_NAME, "readDistributionPoint");
            return null;
        }

        // Every general name is kept in distributionPointNames whatever its type, and only URI
        // names are also collected into uris.
        for (final Iterator<Object> generalNamesIterator = (Iterator<Object>) ClassUtils.invokeMethodOn(fullName, "iterator"); generalNamesIterator
                .hasNext();) {
            final Object name = generalNamesIterator.next();
            final Object nameImpl = ClassUtils.invokeMethodOn(name, "getName");
            distributionPointNames.add(nameImpl);

            final int type = (Integer) ClassUtils.invokeMethodOn(name, "getType");
            // 6 = uniform resource identifier
            if (type == 6) {
                final URI uri = (URI) ClassUtils.invokeMethodOn(nameImpl, "getURI");
                uris.add(uri);
            }
        }

        // Both arrays come from HashSets, so duplicates are removed and element order is not
        // fixed.
        final Object[] distributionPointNamesAry = distributionPointNames.toArray(new Object[distributionPointNames.size()]);
        final URI[] urisAry = uris.toArray(new URI[uris.size()]);
        final DistributionPoint distributionPointObject =
                new DistributionPoint(crlIssuerX500Principal, reasons, distributionPointNamesAry, urisAry);
        LOG.exiting(CLASS_NAME, "readDistributionPoint", distributionPointObject);
        return distributionPointObject;
    }
    /**
     * Read reason flags.
     *
     * @param p_distributionPoint
     *            distribution point.
     *
     * @return set of revocation reasons.
     */
    protected Set<RevocationReason> readReasonFlags(final Object p_distributionPoint) {
        LOG.entering(CLASS_NAME, "readReasonFlags", p_distributionPoint);
        // A null flag array becomes null through convertReasonFlags.
        final boolean[] reasonFlags = (boolean[]) ClassUtils.invokeMethodOn(p_distributionPoint, "getReasonFlags");
        LOG.exiting(CLASS_NAME, "readReasonFlags", reasonFlags);
        return convertReasonFlags(reasonFlags);
    }

}
