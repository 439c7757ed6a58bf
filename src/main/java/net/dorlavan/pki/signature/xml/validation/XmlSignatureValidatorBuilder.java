/*
 * Collects the settings for an XmlSignatureValidator and creates one on build. Each build gets a
 * new DefaultAlgorithmPolicy and the advanced validator set last, or none if
 * withAdvancedSignatureValidator was never called. The builder stays usable after build.
 */
package net.dorlavan.pki.signature.xml.validation;

import net.dorlavan.pki.certificate.validation.CertificateValidator;
import net.dorlavan.pki.signature.xml.validation.advanced.AdvancedSignatureValidator;

/**
 * Builds validators of XML-DSig signatures.
 */
public final class XmlSignatureValidatorBuilder implements SignatureValidatorBuilder {

    private final CertificateValidator m_certificateValidator;

    /**
     * Null, the initial value, builds validators that skip the advanced properties.
     */
    private AdvancedSignatureValidator m_advancedSignatureValidator;

    /**
     * @param p_certificateValidator validates the signer certificate.
     */
    public XmlSignatureValidatorBuilder(final CertificateValidator p_certificateValidator) {
        m_certificateValidator = p_certificateValidator;
    }

    @Override
    public SignatureValidator build() {
        return new XmlSignatureValidator(m_certificateValidator, new DefaultAlgorithmPolicy(), m_advancedSignatureValidator);
    }

    @Override
    public SignatureValidatorBuilder withAdvancedSignatureValidator(final AdvancedSignatureValidator p_validator) {
        m_advancedSignatureValidator = p_validator;
        return this;
    }
}
