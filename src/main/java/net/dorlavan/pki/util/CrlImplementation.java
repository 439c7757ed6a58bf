package net.dorlavan.pki.util;

import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;

/**
 * Reads the CRL related extensions of certificates and CRLs through the classes of one JDK.
 */
public interface CrlImplementation {

    /**
     * @param p_certificate certificate.
     * @return its CRL distribution points, empty when it has none.
     */
    DistributionPoint[] gatherCrlDistributionPointsFrom(X509Certificate p_certificate);

    /**
     * @param p_crl CRL.
     * @return its issuing distribution point, or null when it has none.
     */
    IssuingDistributionPoint findIssuingDistributionPointIn(X509CRL p_crl);

    /**
     * @param p_crlEntry CRL entry.
     * @return its revocation reason.
     */
    RevocationReason findReasonCodeIn(X509CRLEntry p_crlEntry);

    /**
     * @return true when this implementation works on the running JDK.
     */
    boolean isApplicable();
}
