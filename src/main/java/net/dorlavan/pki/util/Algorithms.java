/*
 * Static lookups from key algorithms and XML-DSig digest URIs to XML signature API method objects
 * and JCA MessageDigest instances. Two tables, filled once in the static initializer, drive
 * signatureMethodFor and digestFor. Unsupported input gives IllegalArgumentException, and the
 * factory calls go through Handle.forGeneralSecurityException. Every signature method returned
 * uses SHA-256, whatever the key size.
 */
package net.dorlavan.pki.util;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

/**
 * Maps keys and XML-DSig algorithm identifiers to their methods and JCA implementations.
 */
public final class Algorithms {

    private static final String     CLASS_NAME  = Algorithms.class.getName();
    private static final Logger     LOG         = Logger.getLogger(CLASS_NAME);

    /** SHA-256 signature methods by key algorithm. */
    private static final Map<String, String> SIGNATURE_METHODS = new HashMap<String, String>();

    /** JCA digest names by XML-DSig digest method. */
    private static final Map<String, String> DIGESTS = new HashMap<String, String>();

    static {
        // The keys are the normalized key algorithm names that signatureMethodFor looks up. The
        // digest table also maps SHA-1 and SHA-224, which DefaultAlgorithmPolicy does not accept,
        // so digests computed with them are rejected at validation.
        SIGNATURE_METHODS.put("RSA", SignatureMethod.RSA_SHA256);
        SIGNATURE_METHODS.put("EC", SignatureMethod.ECDSA_SHA256);
        SIGNATURE_METHODS.put("DSA", SignatureMethod.DSA_SHA256);
        SIGNATURE_METHODS.put("HMAC", SignatureMethod.HMAC_SHA256);
        DIGESTS.put(DigestMethod.SHA1, "SHA-1");
        DIGESTS.put(DigestMethod.SHA224, "SHA-224");
        DIGESTS.put(DigestMethod.SHA256, "SHA-256");
        DIGESTS.put(DigestMethod.SHA384, "SHA-384");
        DIGESTS.put(DigestMethod.SHA512, "SHA-512");
    }

    /**
     * @param p_key signing key.
     * @return the SHA-256 signature method for the key's algorithm (RSA, EC, DSA, HMAC).
     */
    public static SignatureMethod signatureMethodFor(final Key p_key) {
        LOG.entering(CLASS_NAME, "signatureMethodFor", p_key.getAlgorithm());
        // JCA HMAC key names such as "HmacSHA256" or "HmacSHA512" all become "HMAC", so an
        // HmacSHA512 key still gets HMAC_SHA256.
        final String algorithm = p_key.getAlgorithm().startsWith("Hmac") ? "HMAC" : p_key.getAlgorithm();
        final String method = SIGNATURE_METHODS.get(algorithm);
        // A key algorithm with no entry, for example "Ed25519", ends here; the exception is logged
        // as thrown before it leaves.
        if (method == null) {
            final IllegalArgumentException illegalArgumentException =
                    new IllegalArgumentException("no signature method for key algorithm: " + p_key.getAlgorithm());
            LOG.throwing(CLASS_NAME, "signatureMethodFor", illegalArgumentException);
            throw illegalArgumentException;
        }
        final SignatureMethod ret = Handle.forGeneralSecurityException(new Handle.Callback<SignatureMethod, GeneralSecurityException>() {
            @Override
            public SignatureMethod perform() throws GeneralSecurityException {
                // None of these four methods takes parameters, hence the null spec.
                return XMLSignatureFactory.getInstance().newSignatureMethod(method, null);
            }
        });
        LOG.exiting(CLASS_NAME, "signatureMethodFor", ret);
        return ret;
    }

    /**
     * @param p_digestMethod XML-DSig digest method.
     * @return a new JCA message digest for it.
     */
    public static MessageDigest digestFor(final DigestMethod p_digestMethod) {
        // The lookup key is the method's algorithm URI; DigestMethod.SHA256 maps to "SHA-256".
        final String digest = DIGESTS.get(p_digestMethod.getAlgorithm());
        if (digest == null) {
            throw new IllegalArgumentException("unsupported digest method: " + p_digestMethod.getAlgorithm());
        }
        return Handle.forGeneralSecurityException(new Handle.Callback<MessageDigest, GeneralSecurityException>() {
            @Override
            public MessageDigest perform() throws GeneralSecurityException {
                // A new instance on each call, so callers can update and finish it without sharing
                // state.
                return MessageDigest.getInstance(digest);
            }
        });
    }

    /**
     * @return the exclusive canonicalization method (without comments).
     */
    public static CanonicalizationMethod exclusiveCanonicalization() {
        return Handle.forGeneralSecurityException(new Handle.Callback<CanonicalizationMethod, GeneralSecurityException>() {
            @Override
            public CanonicalizationMethod perform() throws GeneralSecurityException {
                // The cast picks the overload that takes a C14NMethodParameterSpec; exclusive
                // canonicalization is used with no inclusive-namespace list.
                return XMLSignatureFactory.getInstance().newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE,
                        (C14NMethodParameterSpec) null);
            }
        });
    }

    /**
     * Not instantiable; all members are static.
     */
    private Algorithms() {
    }
}
