/*
 * Creates RSA-keyed certificates and CRLs with Bouncy Castle for tests. The root method builds a
 * self-signed CA; each instance then signs further CA or end-entity certificates and CRLs with its
 * own private key and names its subject as issuer. Every certificate goes through builder, which
 * sets serial, validity, basic constraints, subject key identifier and an optional CRL
 * distribution point; callers then add key usage and, for end entities, policies.
 */
package net.dorlavan.pki;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: a certificate with its key pair, able to issue certificates and CRLs.
 */
public final class TestPki {
    /**
     * Serials start at the current time in milliseconds and are incremented per certificate, so
     * certificates made in one run never share a serial.
     */
    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());
    /**
     * One day in milliseconds, used for validity periods and CRL dates.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;

    public final KeyPair keys;
    public final X509Certificate certificate;

    private TestPki(final KeyPair p_keys, final X509Certificate p_certificate) {
        keys = p_keys;
        certificate = p_certificate;
    }

    public static KeyPair keyPair() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A self-signed root CA. */
    public static TestPki root(final String p_name) throws Exception {
        final KeyPair keys = keyPair();
        // Self-signed: the issuer is the subject's own name and the certificate is signed with the
        // new key pair.
        return new TestPki(keys, certificate(p_name, keys, new X500Principal(p_name), keys, true, null, new Date()));
    }

    /** A CA certificate issued by this one, with a CRL distribution point when the URI is given. */
    public TestPki issueCa(final String p_name, final String p_crlUri) throws Exception {
        final KeyPair keys = keyPair();
        // Issued by this CA: the issuer is this subject and the signature uses this instance's
        // private key.
        return new TestPki(keys, certificate(p_name, keys, subject(), this.keys, true, p_crlUri, new Date()));
    }

    /** An end-entity certificate, with the given key usage bits (KeyUsage.*) and policies. */
    public TestPki issue(final String p_name, final String p_crlUri, final int p_keyUsage, final String... p_policies) throws Exception {
        return issue(p_name, p_crlUri, new Date(), p_keyUsage, p_policies);
    }

    public TestPki issue(final String p_name, final String p_crlUri, final Date p_notBefore, final int p_keyUsage, final String... p_policies) throws Exception {
        // A null reasons value leaves the reasons field out of the distribution point.
        return issue(p_name, p_crlUri, null, p_notBefore, p_keyUsage, p_policies);
    }

    /** An end-entity certificate whose CRL distribution point carries the given reasons. */
    public TestPki issue(final String p_name, final String p_crlUri, final ReasonFlags p_reasons, final Date p_notBefore,
            final int p_keyUsage, final String... p_policies) throws Exception {
        final KeyPair keys = keyPair();
        final JcaX509v3CertificateBuilder builder = builder(p_name, keys, subject(), false, p_crlUri, p_reasons, p_notBefore);
        // End entities get only the caller's key usage bits, marked critical.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(p_keyUsage));
        // The policies extension is added only when at least one policy OID string is given, each
        // becoming one PolicyInformation without qualifiers.
        if (p_policies.length > 0) {
            final PolicyInformation[] policies = new PolicyInformation[p_policies.length];
            for (int i = 0; i < policies.length; i++) {
                policies[i] = new PolicyInformation(new ASN1ObjectIdentifier(p_policies[i]));
            }
            builder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(policies));
        }
        return new TestPki(keys, new JcaX509CertificateConverter().getCertificate(builder.build(signer(this.keys))));
    }

    /** A CRL of this CA revoking the given certificates for key compromise. */
    public X509CRL crl(final X509Certificate... p_revoked) throws Exception {
        return crl((IssuingDistributionPoint) null, p_revoked);
    }

    /** A CRL with the given issuing distribution point extension. */
    public X509CRL crl(final IssuingDistributionPoint p_issuingDistributionPoint, final X509Certificate... p_revoked) throws Exception {
        // Default nextUpdate is one day ahead, so thisUpdate lands one day in the past.
        return crl(new Date(System.currentTimeMillis() + DAY), p_issuingDistributionPoint, p_revoked);
    }

    /** A CRL whose nextUpdate is the given date, issued two days before it; without nextUpdate when null. */
    public X509CRL crl(final Date p_nextUpdate, final IssuingDistributionPoint p_issuingDistributionPoint, final X509Certificate... p_revoked) throws Exception {
        final Date now = new Date();
        final JcaX509v2CRLBuilder builder = new JcaX509v2CRLBuilder(subject(),
                new Date((p_nextUpdate == null ? now.getTime() + DAY : p_nextUpdate.getTime()) - 2 * DAY));
        if (p_nextUpdate != null) {
            builder.setNextUpdate(p_nextUpdate);
        }
        for (final X509Certificate revoked : p_revoked) {
            // Each entry uses the certificate's serial, a revocation date half a day ago and the
            // keyCompromise reason code.
            builder.addCRLEntry(revoked.getSerialNumber(), new Date(now.getTime() - DAY / 2), CRLReason.keyCompromise);
        }
        if (p_issuingDistributionPoint != null) {
            // The issuing distribution point extension is marked critical.
            builder.addExtension(Extension.issuingDistributionPoint, true, p_issuingDistributionPoint);
        }
        return new JcaX509CRLConverter().getCRL(builder.build(signer(keys)));
    }

    private X500Principal subject() {
        return certificate.getSubjectX500Principal();
    }

    private static X509Certificate certificate(final String p_name, final KeyPair p_keys, final X500Principal p_issuer,
            final KeyPair p_issuerKeys, final boolean p_ca, final String p_crlUri, final Date p_notBefore) throws Exception {
        final JcaX509v3CertificateBuilder builder = builder(p_name, p_keys, p_issuer, p_ca, p_crlUri, null, p_notBefore);
        // Both root and issueCa certificates get keyCertSign and cRLSign, so they may sign
        // certificates and CRLs.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        return new JcaX509CertificateConverter().getCertificate(builder.build(signer(p_issuerKeys)));
    }

    private static JcaX509v3CertificateBuilder builder(final String p_name, final KeyPair p_keys, final X500Principal p_issuer,
            final boolean p_ca, final String p_crlUri, final ReasonFlags p_reasons, final Date p_notBefore) throws Exception {
        // Validity runs from one day before p_notBefore to 365 days after it, so a certificate
        // made now is already valid.
        final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(p_issuer,
                BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(p_notBefore.getTime() - DAY),
                new Date(p_notBefore.getTime() + 365 * DAY), new X500Principal(p_name), p_keys.getPublic());
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(p_ca));
        builder.addExtension(Extension.subjectKeyIdentifier, false,
                new JcaX509ExtensionUtils().createSubjectKeyIdentifier(p_keys.getPublic()));
        if (p_crlUri != null) {
            // One distribution point whose full name is the single URI; reasons may be null and no
            // CRL issuer is set.
            builder.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new org.bouncycastle.asn1.x509.DistributionPoint[] {
                new org.bouncycastle.asn1.x509.DistributionPoint(new DistributionPointName(new GeneralNames(
                        new GeneralName(GeneralName.uniformResourceIdentifier, p_crlUri))), p_reasons, null)}));
        }
        return builder;
    }

    private static ContentSigner signer(final KeyPair p_keys) throws Exception {
        // All certificates and CRLs are signed with SHA256withRSA.
        return new JcaContentSignerBuilder("SHA256withRSA").build(p_keys.getPrivate());
    }
}
