package net.dorlavan.pki.signature.xml;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import net.dorlavan.pki.certificate.validation.CertificateValidator;
import net.dorlavan.pki.signature.xml.validation.SignatureValidatorBuilder;
import net.dorlavan.pki.signature.xml.validation.XmlSignatureValidatorBuilder;

import org.w3c.dom.Node;

/**
 * Simple factory class for getting instances of different signature-related
 * classes, instead of using the actual constructors directly.
 */
public final class SignatureFactory
{

    /**
     * Instantiates new Reference builder for building signature references.
     * 
     * @return new {@code ReferenceBuilder} instance
     */
    public static ReferenceBuilder newReferenceBuilder()
    {
        return new DefaultReferenceBuilder();
    }

    /**
     * Instantiates new XmlSignatureBuilder, which will initialize new signature
     * instances.
     *
     * @param p_signingKey
     *            Signing key to be used for the signature process
     * @return new instance of {@code SignatureBuilder}
     */
    public static SignatureBuilder newSignatureBuilder( final Key p_signingKey )
    {
        // The key is passed on unchanged. Its compatibility with the signature method is not
        // checked here.
        return new XmlSignatureBuilder( p_signingKey );
    }

    /**
     * Creates a builder for the supplied existing signature.
     *
     * @param p_signature
     *            signature to build upon
     * @return a {@code SignatureBuilder} builder for creating signatures.
     * @throws IllegalArgumentException
     *             if the given signature is not an {@code XmlDsigSignature}
     */
    public static SignatureBuilder newSignatureBuilder( final Signature p_signature )
    {
        // Throws IllegalArgumentException, null included, unless the signature is an
        // XmlDsigSignature. The resulting creator returns that same instance, changed in place,
        // rather than a copy.
        return new UnsignedXmlSignatureBuilder( p_signature );
    }

    /**
     * Creates a new signature unmarshaller, which will unmarshal the given
     * signature node. {@code Traversal} and {@code Core} DOM 2.0 APIs are
     * required.<br>
     * <p>
     * In order to extract the linked data from the signature at later processing,
     * the unmarshalling process might require additional configuration - such as
     * the {@code URIDereferencer}.
     * 
     * @see SignatureUnmarshaller#withUriDereferencer(URIDereferencer)
     * @param p_signatureNode
     *            Requires a DOM 2.0 {@code Core} and {@code Traversal} compatible
     *            node as to produce a {@code Signature} instance.
     * @return a new instance of a unmarshaller which can read the signature
     *         node.
     * @throws IllegalArgumentException
     *             if the node is null or does not support the required DOM APIs
     */
    public static SignatureUnmarshaller newSignatureUnmarshaller( final Node p_signatureNode )
    {
        // The DOM checks run in the constructor, so an unusable node fails at this call, not at
        // unmarshal.
        return new DefaultSignatureUnmarshaller( p_signatureNode );
    }

    /**
     * Creates a {@code SignatureValidatorBuilder} for use in XML signature
     * validations.
     *
     * @param p_certificateValidator
     *            CertificateValidator used to validate the signer's certificate.
     * @return new {@code SignatureValidatorBuilder} instance
     */
    public static SignatureValidatorBuilder newSignatureValidatorBuilder( final CertificateValidator p_certificateValidator )
    {
        return new XmlSignatureValidatorBuilder( p_certificateValidator );
    }

    /**
     * Create a new instance of {@code Signer} based on the supplied signer
     * certificate with the public key from the certificate
     * 
     * @param p_signerCertificate
     *            Signer certificate
     * @return {@code Signer} instance
     */
    public static Signer newSigner( final X509Certificate p_signerCertificate )
    {
        // The public key is read from the certificate, so the certificate must not be null.
        return new DefaultSigner( p_signerCertificate );
    }

    /**
     * Creates a new instance of {@code Signer} based on the supplied signer
     * certificate and public key from the signer.<br>
     * <p>
     * Note that the public key is not validated against provided certificate.
     * 
     * @param p_publicKey
     *            Public key of the signer
     * @param p_signerCertificate
     *            Signer certificate
     * @return {@code Signer} instance
     */
    public static Signer newSigner( final PublicKey p_publicKey, final X509Certificate p_signerCertificate )
    {
        // Key and certificate are stored as given. A mismatched pair is accepted.
        return new DefaultSigner( p_publicKey, p_signerCertificate );
    }

    /**
     * Not instantiable.
     */
    private SignatureFactory()
    {
        // Private so only the static factory methods are used.
        super();
    }

}
