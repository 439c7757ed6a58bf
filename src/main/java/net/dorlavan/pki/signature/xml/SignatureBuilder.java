package net.dorlavan.pki.signature.xml;

import java.security.cert.X509Certificate;

import javax.xml.crypto.URIDereferencer;

import net.dorlavan.pki.signature.xml.advanced.AdvancedSignatureProfile;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Fluent builder: every add and with method returns the builder, so calls can be chained before
 * build. Instances come from SignatureFactory#newSignatureBuilder, either with a signing key or
 * with an existing Signature to extend.
 */
public interface SignatureBuilder {
    /**
     * Adds an element to be carried inside a ds:Object. Builders made from an existing signature
     * append it under that signature's first ds:Object in document order, and create one ds:Object
     * first if none exists.
     */
    SignatureBuilder addObject( final Element p_object );
    
    /**
     * You can add one or more references to signature data. The data
     * references are included along with their transformations and digest in
     * the signature.
     * 
     * @param p_reference
     *            data references
     * @return this builder
     */
    SignatureBuilder addReference( final Reference p_reference );

    /**
     * Optional. Sets the dereferencer used for looking up the referenced data.
     * 
     * @param p_dereferencer
     *            Dereferencer to use for looking up the data by the URI
     *            specified.
     * @return this builder
     * @see Dereferencer
     */
    SignatureBuilder withUriDereferencer( final URIDereferencer p_dereferencer );

    /** 
     * Creates the {@code SignatureCreator} instance which can be used to create
     * signatures of the given data, using the configuration of this instance of
     * the builder.
     * 
     * @return new {@code SignatureCreator} instance
     */
    SignatureCreator build();

    /**
     * Optional. Sets the identifier of the signature being built.<br>
     * <p>
     * The identifier is unique to the signature elements and can be used to
     * associate a signature with a reference to it in some protocol.
     * 
     * @param p_signatureIdentifier
     *            The (unique) signature identifier
     * @return this builder
     */
    SignatureBuilder withSignatureIdentifier( final String p_signatureIdentifier );

    /**
     * Sets the signature method used by the {@code SignatureCreator}.
     * 
     * @param p_signatureMethod
     *            signature method which is compatible with signing secret
     * @return this builder
     */
    SignatureBuilder withSignatureMethod( final String p_signatureMethod );
    
    /**
     * Sets the Id attribute of the {@code SignatureValue} element.
     * 
     * @param p_identifier
     *            The ID of the SignatureValue attribute
     * @return this builder
     */
    SignatureBuilder withSignatureValueIdentifier( final String p_identifier );

    /**
     * Optional. Sets the canonicalization method applied to the SignedInfo.<br>
     * <p>
     * Typically you want to use:<br>
     * {@value javax.xml.crypto.dsig.CanonicalizationMethod#EXCLUSIVE} or<br>
     * {@value javax.xml.crypto.dsig.CanonicalizationMethod#INCLUSIVE}
     * 
     * @param p_canonicalizationMethod
     *            canonicalization method
     * @return this builder
     */
    SignatureBuilder withCanonicalizationMethod( final String p_canonicalizationMethod );

    /**
     * Optional. Sets the MIME type attribute of the data object which will
     * include the attached data.
     * 
     * @param p_mimeType
     *            attached data's MIME type
     * @return this builder
     */
    SignatureBuilder withObjectMimeType( final String p_mimeType );

    /**
     * Optional. Sets the encoding attribute of the data object which will
     * include the attached data.
     * 
     * @param p_encoding
     *            attached data's encoding
     * @return this builder
     */
    SignatureBuilder withObjectEncoding( final String p_encoding );

    /**
     * Optional. Sets the ID attribute of the data object which will include the
     * attached data.
     * 
     * @param p_objectIdentifier
     *            data object identifier
     * @return this builder
     */
    SignatureBuilder withObjectId( final String p_objectIdentifier );

    /**
     * Optional. Sets the advanced signature profile to be used.
     * 
     * @param p_profile
     *            advanced signature profile
     * @return this builder
     */
    SignatureBuilder withAdvancedProfile( final AdvancedSignatureProfile p_profile );
    
    /**
     * Sets the certificates to include in the signature.
     *
     * @param p_signerCertificate
     *            The certificate for the key being used in this signature
     * @param p_certificates
     *            other certificates to be included
     * @return this builder
     */
    SignatureBuilder withCertificates( final X509Certificate p_signerCertificate, final X509Certificate... p_certificates );

    /**
     * Sets the node under which the signature element will be appended.
     *
     * @param p_documentRootNode
     *            Signature element will be appended under the given document
     *            node
     * @return this builder
     */
    SignatureBuilder asChildOf( final Node p_documentRootNode );
}
