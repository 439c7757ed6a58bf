/*
 * Validates a XAdES signing-certificate property in two stages. First, each certificate
 * reference's digest method is checked against the context's algorithm policy. Only if every
 * reference passes are the references matched against the certificates carried in the signature's
 * KeyInfo. Failures are reported through the context's reject calls rather than by exceptions,
 * except that a signature that is not an XmlDsigSignature raises an IllegalArgumentException.
 * Apart from its loggers, the validator keeps no state between calls.
 */
package net.dorlavan.pki.signature.xml.validation.advanced.xades.bes;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import net.dorlavan.pki.signature.xml.Signature;
import net.dorlavan.pki.signature.xml.XmlDsigSignature;
import net.dorlavan.pki.signature.xml.advanced.SigningCertificate;
import net.dorlavan.pki.signature.xml.keyselection.KeyInfoUtil;
import net.dorlavan.pki.signature.xml.validation.AlgorithmPolicy;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationContext;
import net.dorlavan.pki.signature.xml.validation.advanced.AbstractAdvancedSignatureValidator;

public class SigningCertificateValidator extends AbstractAdvancedSignatureValidator<SigningCertificate> {
    private static final String CLASS_NAME = SigningCertificateValidator.class.getName();
    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    /**
     * Passing SigningCertificate.class ties this validator to that property type, which is why
     * validateInternal receives the property already typed.
     */
    public SigningCertificateValidator() {
        super(SigningCertificate.class);
    }

    /**
     * Checks whether certificates described in the given Signing Certificate element matches acceptable algorithm
     * policy in the given signature check context.
     */
    private boolean checkAgainstAlgorithmPolicy(final SigningCertificate p_property,
                                                final SignatureValidationContext p_context
    ) {
        LOG.entering(CLASS_NAME, "checkAgainstAlgorithmPolicy", new Object[]{p_property, p_context});
        final SigningCertificate.Cert[] certsInProperty = p_property.getCerts();

        // The loop does not stop at the first rejection, so every reference with a disallowed
        // digest method gets its own reject call; for example, three references with two
        // disallowed methods produce two rejections and a false result.
        boolean rejected = false;
        for (final SigningCertificate.Cert cert : certsInProperty) {
            final AlgorithmPolicy algorithmPolicy = p_context.getAlgorithmPolicy();
            final String digestMethod = cert.getDigestMethod();

            if (!algorithmPolicy.matchesDigestAlgorithm(digestMethod)) {
                LOG.log(Level.WARNING,
                        "signing certificate's ({0}) digest method ({1}) is rejected by algorithm policy ({2})",
                        new Object[]{cert, digestMethod, algorithmPolicy}
                );

                p_context.reject(
                        "signature.invalid.advanced.property.signing_certificate.algorithm.digest_algorithm",
                        cert.toString(),
                        digestMethod,
                        algorithmPolicy.digestAlgorithmPolicy()
                );

                rejected = true;
            }
        }

        LOG.exiting(CLASS_NAME, "checkAgainstAlgorithmPolicy", !rejected);
        // The result is true only when no reference was rejected, including when the property
        // holds no references at all.
        return !rejected;
    }

    /**
     * Rejects the signature if none of the certificates in the property matches a certificate in its key info.
     */
    private void checkMatchingCertificates(final SigningCertificate p_property,
                                           final Signature p_signature,
                                           final SignatureValidationContext p_context
    ) {
        LOG.entering(CLASS_NAME, "checkMatchingCertificates", new Object[]{p_property, p_signature, p_context});

        // This type check is reached only after the digest methods were accepted; the exception is
        // logged before it is thrown.
        if (!(p_signature instanceof XmlDsigSignature)) {
            final IllegalArgumentException illegalArgumentException =
                    new IllegalArgumentException(
                            new StringBuilder("only XmlDsigSignatures are supported, given: ")
                                    .append(p_signature)
                                    .toString()
                    );
            LOG.throwing(CLASS_NAME, "checkMatchingCertificates", illegalArgumentException);
            throw illegalArgumentException;
        }
        final XmlDsigSignature signature = (XmlDsigSignature) p_signature;

        final XMLSignature xmlSignature = signature.implementation();
        final KeyInfo keyInfo = xmlSignature.getKeyInfo();

        // KeyInfo certificates are indexed by CertificateId so that each property reference,
        // turned into a CertificateId the same way, can be found by key equality.
        final X509Certificate[] endUserCertificatesInSignature =
                KeyInfoUtil.gatherCertificatesFromKeyInfo(keyInfo);
        final Map<CertificateId, X509Certificate> certs =
                new HashMap<CertificateId, X509Certificate>(endUserCertificatesInSignature.length);
        for (final X509Certificate cert : endUserCertificatesInSignature) {
            // If two KeyInfo certificates yield equal ids, put keeps only the later one in the
            // map.
            certs.put(new CertificateId(cert), cert);
        }

        final SigningCertificate.Cert[] certsInProperty = p_property.getCerts();

        // Only whether this set ends up empty is used below, so one matching reference is enough
        // to pass, whatever the other references are.
        final Set<X509Certificate> matched = new HashSet<X509Certificate>();
        for (final SigningCertificate.Cert cert  : certsInProperty) {
            final CertificateId propertyCertId = new CertificateId(cert);

            if (certs.containsKey(propertyCertId)) {
                final X509Certificate certificate = certs.get(propertyCertId);
                matched.add(certificate);
            }
        }

        // Both id lists are built only for the rejection; with no KeyInfo certificates the found
        // string is empty, and its order follows HashMap iteration rather than KeyInfo order.
        if (matched.isEmpty()) {
            // nothing matched!
            // create string and call rejector

            int count = 0;
            StringBuilder found = new StringBuilder();
            for (final CertificateId certificateId : certs.keySet()) {
                if (count != 0) {
                    found.append(", ");
                }

                found.append(certificateId);

                ++count;
            }

            count = 0;
            StringBuilder wanted = new StringBuilder();
            for (final SigningCertificate.Cert cert : certsInProperty) {
                final CertificateId propertyCertId = new CertificateId(cert);

                if (count != 0) {
                    wanted.append(", ");
                }

                wanted.append(propertyCertId);

                ++count;
            }

            final String foundStr = found.toString();
            final String wantedStr = wanted.toString();

            LOG.log(Level.WARNING,
                    "unable to match signing certificate ({0}) with key info ({1})",
                    new Object[]{foundStr, wantedStr}
            );
            // The rejection arguments are the KeyInfo ids first, then the ids from the property.
            p_context.reject(
                    "signature.invalid.advanced.property.signing_certificate.unmatched",
                    foundStr,
                    wantedStr
            );
        }

        LOG.exiting(CLASS_NAME, "checkMatchingCertificates");
    }

    /** {@inheritDoc} */
    @Override
    protected void validateInternal(final SigningCertificate p_property,
                                    final Signature p_signature,
                                    final SignatureValidationContext p_context) {
        LOG.entering(CLASS_NAME, "validateInternal", new Object[]{p_property, p_signature, p_context});

        // A digest-method rejection ends validation here, so certificate matching, including its
        // signature type check, is skipped.
        if (!checkAgainstAlgorithmPolicy(p_property, p_context)) {
            return;
        }

        checkMatchingCertificates(p_property, p_signature, p_context);

        LOG.exiting(CLASS_NAME, "validateInternal");
    }
}
