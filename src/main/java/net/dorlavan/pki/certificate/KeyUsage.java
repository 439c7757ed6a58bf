package net.dorlavan.pki.certificate;

/** This enumeration corresponds to the Key Usage definitions mapped to bit positions in X.509 certificate attribute <i>keyUsage</i>. */
public enum KeyUsage {

    /** Digital signature. */
    DIGITAL_SIGNATURE,
    /** Non-repudiation. */
    NON_REPUDIATION,
    /** Key encipherment. */
    KEY_ENCIPHERMENT,
    /** Data encipherment (usually not used). */
    DATA_ENCIPHERMENT,
    /** Key agreement. */
    KEY_AGREEMENT,
    /** Certificate signing. */
    CERTIFICATE_SIGNING,
    /** Verify signature on CRL. */
    CRL_SIGNING,
    /** Enciphering only. */
    ENCIPHER_ONLY,
    /** Deciphering only. */
    DECIPHER_ONLY,

}
