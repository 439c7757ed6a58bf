package net.dorlavan.pki.util;

/**
 * Revocation reasons. The constants stand in the bit order of the ReasonFlags of RFC 5280, so
 * flag i is values()[i].
 */
public enum RevocationReason {
    unspecified,
    keyCompromise,
    cACompromise,
    affiliationChanged,
    superseded,
    cessationOfOperation,
    certificateHold,
    privilegeWithdrawn,
    aACompromise;

    /**
     * Map a CRLReason code of a CRL entry (RFC 5280, 5.3.1) to its revocation reason.
     *
     * @param p_crlReason
     *            the reason code; 8 (removeFromCRL) and unknown codes give unspecified.
     *
     * @return the revocation reason.
     */
    public static RevocationReason fromCrlReason(final int p_crlReason) {
        switch (p_crlReason) {
        case 1:
            return keyCompromise;
        case 2:
            return cACompromise;
        case 3:
            return affiliationChanged;
        case 4:
            return superseded;
        case 5:
            return cessationOfOperation;
        case 6:
            return certificateHold;
        case 9:
            return privilegeWithdrawn;
        case 10:
            return aACompromise;
        default:
            return unspecified;
        }
    }
}
