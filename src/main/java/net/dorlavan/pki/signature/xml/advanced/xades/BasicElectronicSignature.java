/*
 * Configures a basic electronic signature profile by wrapping each caller-supplied attribute in
 * its own advancement object and passing it to the inherited addAdvancement. The constructor
 * registers the unmarshaller of each of the seven advancement classes this profile can create.
 * ExplicitPolicyElectronicSignature adds one more after this constructor has run. Every with call
 * builds a fresh advancement, and repeated calls pass further advancements to addAdvancement.
 */
package net.dorlavan.pki.signature.xml.advanced.xades;

import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import javax.xml.crypto.dsig.DigestMethod;

import net.dorlavan.pki.signature.xml.SignatureBuilder;
import net.dorlavan.pki.signature.xml.advanced.CommitmentTypeIndication;
import net.dorlavan.pki.signature.xml.advanced.DataObjectFormat;
import net.dorlavan.pki.signature.xml.advanced.SignatureProductionPlace;
import net.dorlavan.pki.signature.xml.advanced.SignerRole;
import net.dorlavan.pki.signature.xml.advanced.xades.bes.CommitmentTypeIndicationAdvancement;
import net.dorlavan.pki.signature.xml.advanced.xades.bes.CounterSignatureAdvancement;
import net.dorlavan.pki.signature.xml.advanced.xades.bes.DataObjectFormatAdvancement;
import net.dorlavan.pki.signature.xml.advanced.xades.bes.SignatureProductionPlaceAdvancement;
import net.dorlavan.pki.signature.xml.advanced.xades.bes.SignerRoleAdvancement;
import net.dorlavan.pki.signature.xml.advanced.xades.bes.SigningCertificateAdvancement;
import net.dorlavan.pki.signature.xml.advanced.xades.bes.SigningTimeAdvancement;

class BasicElectronicSignature extends AbstractAdvancedElectronicSignature {
    public BasicElectronicSignature() {
        // Java runs this before any subclass constructor body, so these seven are registered
        // before the policy unmarshaller that ExplicitPolicyElectronicSignature adds.
        addUnmarshallers(
            CommitmentTypeIndicationAdvancement.unmarshaller(),
            CounterSignatureAdvancement.unmarshaller(),
            DataObjectFormatAdvancement.unmarshaller(),
            SignatureProductionPlaceAdvancement.unmarshaller(),
            SigningCertificateAdvancement.unmarshaller(),
            SignerRoleAdvancement.unmarshaller(),
            SigningTimeAdvancement.unmarshaller()
        );
    }

    public void withCommitmentTypeIndications(
        CommitmentTypeIndication... p_commitmentTypeIndications) {
        // Adds one advancement per element, in argument order. An empty call adds nothing, and an
        // explicit null array throws NullPointerException when the loop starts.
        for (CommitmentTypeIndication commitmentTypeIndication : p_commitmentTypeIndications) {
            addAdvancement(new CommitmentTypeIndicationAdvancement(commitmentTypeIndication));
        }
    }

    /**
     * Leaves the reference digest algorithm to CounterSignatureAdvancement's one-argument
     * constructor; the overload below passes a chosen one.
     */
    public void withCounterSignatureFromSignatureBuilder(SignatureBuilder p_counterSignatureBuilder) {
        addAdvancement(new CounterSignatureAdvancement(p_counterSignatureBuilder));
    }

    public void withCounterSignatureFromSignatureBuilderAndReferenceDigestAlgorithm(SignatureBuilder p_counterSignatureBuilder,
        String p_referenceDigestAlgorithm) {
        addAdvancement(new CounterSignatureAdvancement(p_counterSignatureBuilder, p_referenceDigestAlgorithm));
    }

    public void withDataObjectFormats(DataObjectFormat... p_dataObjectFormats) {
        // Same per-element loop as the commitment types: argument order is kept, and an empty call
        // adds nothing.
        for (DataObjectFormat dataObjectFormat : p_dataObjectFormats) {
            addAdvancement(new DataObjectFormatAdvancement(dataObjectFormat));
        }
    }

    public void withSignatureProductionPlace(SignatureProductionPlace p_signatureProductionPlace) {
        addAdvancement(new SignatureProductionPlaceAdvancement(p_signatureProductionPlace));
    }

    /**
     * p_chain is varargs, so a caller may give no chain certificates and the advancement then
     * receives an empty array.
     */
    public void withSignerCertificate(X509Certificate p_certificate, X509Certificate... p_chain) {
        // The signing certificate digest defaults to the SHA-256 algorithm URI. Use
        // withSignerCertificateAndDigestAlgorithm for any other digest.
        addAdvancement(new SigningCertificateAdvancement(DigestMethod.SHA256, p_certificate,
            p_chain));
    }

    /**
     * Here p_chain is a plain array parameter, so callers of this method must build the array; the
     * profile builder's varargs overload forwards its array here.
     */
    public void withSignerCertificateAndDigestAlgorithm(String p_digestAlgorithm,
        X509Certificate p_signingCertificate,
        X509Certificate[] p_chain) {
        addAdvancement(new SigningCertificateAdvancement(p_digestAlgorithm, p_signingCertificate, p_chain));
    }

    public void withSignerRole(SignerRole p_signerRole) {
        addAdvancement(new SignerRoleAdvancement(p_signerRole));
    }

    public void withSigningTime(GregorianCalendar p_time) {
        addAdvancement(new SigningTimeAdvancement(p_time));
    }
}
