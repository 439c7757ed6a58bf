package net.dorlavan.pki.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

import net.dorlavan.pki.TestPki;
import net.dorlavan.pki.certificate.validation.CertificateValidationResult;
import net.dorlavan.pki.certificate.validation.CertificateValidationResult.CertificateValidity;

class CertificateValidationTest {

    @Test
    void chainToUntrustedRootIsInvalid() throws Exception {
        final TestPki root = TestPki.root("CN=Untrusted Root");
        final TestPki intermediate = root.issueCa("CN=Intermediate", null);
        final TestPki endEntity = intermediate.issue("CN=End Entity", null, KeyUsage.digitalSignature);
        final TestPki otherRoot = TestPki.root("CN=Other Root");

        final CertificateValidationResult result = CertificateFactory.newCertificateValidatorBuilder()
                .withTrustedCertificates(otherRoot.certificate)
                .build()
                .validate(endEntity.certificate, intermediate.certificate);

        assertEquals(CertificateValidity.INVALID, result.getCertificateValidity());
        assertEquals("certificate.invalid.chain_item", result.getErrors()[0].getDescription());
    }
}
