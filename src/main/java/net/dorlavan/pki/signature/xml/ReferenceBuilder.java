package net.dorlavan.pki.signature.xml;

/**
 * Simple builder pattern for signature References
 */
public interface ReferenceBuilder {

    /**
     * Sets the URI of the referenced data.
     * 
     * @param p_uriReference
     *            URI of the referenced data
     * @return this builder
     */
    ReferenceBuilder references( final String p_uriReference );

    /**
     * Optional. Sets the type of the reference.
     * 
     * @param p_type
     *            reference type
     * @return this builder
     */
    ReferenceBuilder ofType( final String p_type );

    /**
     * Optional. Sets the digest algorithm of the reference.
     * 
     * @param p_digestMethod
     *            Digest method (algorithm name) which should be used
     * @return this builder
     */
    ReferenceBuilder withDigestAlgorithm( final String p_digestMethod );

    /**
     * Optional. Sets the ID of this reference.
     * 
     * @param p_id
     *            Element identifier
     * @return this builder
     */
    ReferenceBuilder withId( final String p_id );

    /**
     * Optional. Sets the transformations applied to the referenced data.
     * 
     * @param p_transformations
     *            variable number of transformation algorithms to be used
     * @return this builder
     */
    ReferenceBuilder withTransformations( final String... p_transformations );

    /**
     * If the reference digest has been already calculated, add it here instead
     * of using the digest algorithm at signature creation time.<br>
     * <p>
     * Indicated algorithm URIs can be found at aliases in {@link DigestMethod},
     * as well as method for retrieving those:<br>
     * e.g.: {@value DigestMethod#SHA1} or {@link DigestMethod#getAlgorithm()}
     * 
     * @param p_algorithm
     *            String representation of the digest algorithm
     * @param p_digest
     *            calculated digest value
     * @return this builder
     */
    ReferenceBuilder withComputedDigest( final String p_algorithm, final byte[] p_digest );

    /**
     * Build the reference instance and return it for use in the signature
     * creator.
     * 
     * @return new Reference instance
     */
    Reference build();
}
