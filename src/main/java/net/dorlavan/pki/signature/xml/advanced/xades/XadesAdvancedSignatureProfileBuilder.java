/*
 * Fluent builder that first picks a profile, basic or explicit-policy, then forwards each
 * configuration call to that profile object and returns itself so calls chain. Choosing a profile
 * stores a new profile in m_profile, so any settings made on an earlier choice are dropped. Every
 * with method casts m_profile to the class that declares the target method. A with call made
 * before any profile is chosen therefore throws NullPointerException.
 */
package net.dorlavan.pki.signature.xml.advanced.xades;

import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import net.dorlavan.pki.signature.xml.SignatureBuilder;
import net.dorlavan.pki.signature.xml.advanced.AdvancedSignatureProfile;
import net.dorlavan.pki.signature.xml.advanced.AdvancedSignatureProfileBuilder;
import net.dorlavan.pki.signature.xml.advanced.BasicElectronicSignatureProfileBuilder;
import net.dorlavan.pki.signature.xml.advanced.CommitmentTypeIndication;
import net.dorlavan.pki.signature.xml.advanced.DataObjectFormat;
import net.dorlavan.pki.signature.xml.advanced.ExplicitPolicyElectronicSignatureProfileBuilder;
import net.dorlavan.pki.signature.xml.advanced.SignaturePolicy;
import net.dorlavan.pki.signature.xml.advanced.SignatureProductionPlace;
import net.dorlavan.pki.signature.xml.advanced.SignerRole;

public final class XadesAdvancedSignatureProfileBuilder implements AdvancedSignatureProfileBuilder,
                                                                  ExplicitPolicyElectronicSignatureProfileBuilder {
    /**
     * Null until one of the two profile methods runs; each such call replaces it with a new,
     * unconfigured profile.
     */
    private AdvancedSignatureProfile m_profile;

    public BasicElectronicSignatureProfileBuilder basicElectronicSignatureProfile() {
        this.m_profile = new BasicElectronicSignature();
        return this;
    }

    public AdvancedSignatureProfile build() {
        // Only build checks for a missing profile. It hands out the live profile, not a copy, so
        // later with calls on this builder still change the object already returned.
        if (m_profile == null) {
            throw new IllegalStateException("trying to build advanced signature profile without specifying profile");
        }
        return m_profile;
    }

    /**
     * The declared return type decides which with methods a chained caller sees next; the basic
     * with methods return the BasicElectronicSignatureProfileBuilder view.
     */
    public ExplicitPolicyElectronicSignatureProfileBuilder explicitPolicyElectronicSignatureProfile() {
        this.m_profile = new ExplicitPolicyElectronicSignature();
        return this;
    }

    /**
     * The cast to BasicElectronicSignature succeeds for either profile because
     * ExplicitPolicyElectronicSignature extends it. All basic with methods therefore work after
     * either profile choice.
     */
    public BasicElectronicSignatureProfileBuilder withCommitmentTypeIndications(
        CommitmentTypeIndication... p_commitmentTypeIndications) {
        ((BasicElectronicSignature) m_profile).withCommitmentTypeIndications(p_commitmentTypeIndications);
        return this;
    }

    public BasicElectronicSignatureProfileBuilder withCounterSignature(SignatureBuilder p_counterSignatureBuilder) {
        ((BasicElectronicSignature) m_profile).withCounterSignatureFromSignatureBuilder(p_counterSignatureBuilder);
        return this;
    }

    public BasicElectronicSignatureProfileBuilder withCounterSignatureAndReferenceDigestAlgorithm(SignatureBuilder p_counterSignatureBuilder,
        String p_referenceDigestAlgorithm) {
        ((BasicElectronicSignature) m_profile).withCounterSignatureFromSignatureBuilderAndReferenceDigestAlgorithm(p_counterSignatureBuilder,
            p_referenceDigestAlgorithm);
        return this;
    }

    public BasicElectronicSignatureProfileBuilder withDataObjectFormats(
        DataObjectFormat... p_dataObjectFormats) {
        ((BasicElectronicSignature) m_profile).withDataObjectFormats(p_dataObjectFormats);
        return this;
    }

    /**
     * Works only after explicitPolicyElectronicSignatureProfile. On a basic profile the cast
     * throws ClassCastException before anything is added, and the same holds for the two policy
     * methods below.
     */
    public ExplicitPolicyElectronicSignatureProfileBuilder withImpliedSignaturePolicy() {
        ((ExplicitPolicyElectronicSignature) m_profile).withImpliedSignaturePolicy();
        return this;
    }

    public ExplicitPolicyElectronicSignatureProfileBuilder withSignaturePolicy(SignaturePolicy p_signaturePolicy) {
        ((ExplicitPolicyElectronicSignature) m_profile).withSignaturePolicy(p_signaturePolicy);
        return this;
    }

    public ExplicitPolicyElectronicSignatureProfileBuilder withSignaturePolicyAndDigestAlgorithm(SignaturePolicy p_signaturePolicy,
        String p_digestAlgorithm) {
        ((ExplicitPolicyElectronicSignature) m_profile).withSignaturePolicyAndDigestAlgorithm(p_signaturePolicy,
            p_digestAlgorithm);
        return this;
    }

    public BasicElectronicSignatureProfileBuilder withSignatureProductionPlace(SignatureProductionPlace p_signatureProductionPlace) {
        ((BasicElectronicSignature) m_profile).withSignatureProductionPlace(p_signatureProductionPlace);
        return this;
    }

    public BasicElectronicSignatureProfileBuilder withSignedPropertiesId(String p_signedPropertiesId) {
        ((BasicElectronicSignature) m_profile).withSignedPropertiesId(p_signedPropertiesId);
        return this;
    }

    /**
     * Casts to the common abstract base, so either profile is accepted; the value goes to
     * setReferenceDigestAlgorithm rather than into an advancement.
     */
    public BasicElectronicSignatureProfileBuilder withSignedPropertiesReferenceDigestAlgorithm(String p_digestAlgorithm) {
        ((AbstractAdvancedElectronicSignature) m_profile).setReferenceDigestAlgorithm(p_digestAlgorithm);
        return this;
    }

    /**
     * The certificate digest becomes SHA-256, chosen inside
     * BasicElectronicSignature.withSignerCertificate.
     */
    public BasicElectronicSignatureProfileBuilder withSignerCertificate(X509Certificate p_signingCertificate,
        X509Certificate... p_chain) {
        ((BasicElectronicSignature) m_profile).withSignerCertificate(p_signingCertificate, p_chain);
        return this;
    }

    /**
     * The varargs p_chain arrives as an array, which matches the profile method's array parameter;
     * with no chain arguments it is empty.
     */
    public BasicElectronicSignatureProfileBuilder withSignerCertificateAndDigestAlgorithm(String p_digestAlgorithm,
        X509Certificate p_signingCertificate, X509Certificate... p_chain) {
        ((BasicElectronicSignature) m_profile).withSignerCertificateAndDigestAlgorithm(p_digestAlgorithm,
            p_signingCertificate, p_chain);
        return this;
    }

    public BasicElectronicSignatureProfileBuilder withSignerRole(SignerRole p_signerRole) {
        ((BasicElectronicSignature) m_profile).withSignerRole(p_signerRole);
        return this;
    }

    public BasicElectronicSignatureProfileBuilder withSigningTime(GregorianCalendar p_time) {
        ((BasicElectronicSignature) m_profile).withSigningTime(p_time);
        return this;
    }
}
