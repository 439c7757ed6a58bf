package net.dorlavan.pki.signature.xml.advanced;

import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import net.dorlavan.pki.signature.xml.SignatureBuilder;

/**
 * Basic electronic signature profile builder. Builder is created from {@link AdvancedSignatureProfileBuilder}.
 * All methods methods can be chained together as methods on the object as they return reference to itself. Last
 * method from the chain is {@link #build()} which returns the signature profile.
 *
 *
 */
public interface BasicElectronicSignatureProfileBuilder {

	/**
	 * Builds {@link AdvancedSignatureProfile} with passed parameters.
	 *
	 * @return profile to build.
	 */
	AdvancedSignatureProfile build();

	/**
	 * Sets commitment type indications to be added for signature.
	 *
	 * @param p_commitmentTypeIndications
	 *            signature will contains
	 * @return this.
	 */
	BasicElectronicSignatureProfileBuilder withCommitmentTypeIndications(CommitmentTypeIndication... p_commitmentTypeIndications);

	/**
	 * Sets counter signature for signature.
	 *
	 * @param p_counterSignatureBuilder
	 *            to be contained in signature.
	 * @return this.
	 */
	BasicElectronicSignatureProfileBuilder withCounterSignature(SignatureBuilder p_counterSignatureBuilder);

	/**
	 * Sets counter signature for signature along with reference digest algorithm.
	 *
	 * @param p_counterSignatureBuilder
	 *            to be contained in signature.
	 * @param p_referenceDigestAlgorithm
	 *            used for counter signature reference.
	 * @return this.
	 */
	BasicElectronicSignatureProfileBuilder withCounterSignatureAndReferenceDigestAlgorithm(SignatureBuilder p_counterSignatureBuilder,
		String p_referenceDigestAlgorithm);

	/**
	 * Sets data object formats for signature.
	 *
	 * @param p_dataObjectFormats
	 *            to be contained in signature.
	 * @return this.
	 */
	BasicElectronicSignatureProfileBuilder withDataObjectFormats(DataObjectFormat... p_dataObjectFormats);

	/**
	 * Sets signature production place.
	 *
	 * @param p_signatureProductionPlace
	 *            to be contained in signature.
	 * @return this.
	 */
	BasicElectronicSignatureProfileBuilder withSignatureProductionPlace(SignatureProductionPlace p_signatureProductionPlace);

	/**
	 * Sets signed properties id.
	 *
	 * @param p_signedPropertiesId
	 *            signed properties refer to such id.
	 * @return this.
	 */
	BasicElectronicSignatureProfileBuilder withSignedPropertiesId(String p_signedPropertiesId);

	/**
	 * Sets signed properties reference digest algorithm to one of XML Signature supported.
	 *
	 * @param p_signedPropertiesReferenceDigestAlgorithm
	 *            for signed properties.
	 * @return this.
	 */
	BasicElectronicSignatureProfileBuilder withSignedPropertiesReferenceDigestAlgorithm(String p_signedPropertiesReferenceDigestAlgorithm);

	/**
	 * Sets signer certificate chain to be embedded in signature.
	 *
	 * @param p_signerCertificate
	 *            signing certificate.
	 * @param p_certificateChain
	 *            chain of certificates to be included in signature.
	 * @return this.
	 */
	BasicElectronicSignatureProfileBuilder withSignerCertificate(X509Certificate p_signerCertificate, X509Certificate... p_certificateChain);

	/**
	 * Sets signer certificate chain to be embedded in signature with defined digest algorithm used to reference the
	 * certificates. Standard Java names are accepted.
	 *
	 * @see java.security.MessageDigest#getInstance(String) Supported algorithms.
	 * @param p_signerCertificate
	 *            signing certificate.
	 * @param p_digestAlgorithm
	 *            to reference certificates. All certificates are referenced with same algorithm.
	 * @param p_certificateChain
	 *            chain of certificates to be included in signature.
	 * @return this.
	 */
	BasicElectronicSignatureProfileBuilder withSignerCertificateAndDigestAlgorithm(String p_digestAlgorithm, X509Certificate p_signerCertificate,
		X509Certificate... p_certificateChain);

	/**
	 * Sets signer roles to be included in generated signature profile.
	 *
	 * @param p_signerRoles
	 *            to be contained in signature.
	 * @return this.
	 */
	BasicElectronicSignatureProfileBuilder withSignerRole(SignerRole p_signerRoles);

	/**
	 * Sets user defined signing time for signature.
	 *
	 * @param p_signingTime
	 *            of signature construction.
	 * @return this.
	 */
	BasicElectronicSignatureProfileBuilder withSigningTime(GregorianCalendar p_signingTime);
}
