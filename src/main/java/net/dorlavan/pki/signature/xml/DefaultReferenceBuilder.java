package net.dorlavan.pki.signature.xml;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import net.dorlavan.pki.util.Handle;

/**
 * Builder state is mutable and stays set after build(), so calling build() again reuses the URI,
 * id, digest and all transforms added so far.
 */
final class DefaultReferenceBuilder extends AbstractSignatureBase implements ReferenceBuilder {

	private static final class CreateTransformation implements Handle.Callback<Transform, GeneralSecurityException> {

		private final String m_transformationAlgorithm;

		public CreateTransformation(final String p_transformationAlgorithm) {
			m_transformationAlgorithm = p_transformationAlgorithm;
		}

		@Override
		public Transform perform() throws GeneralSecurityException {
			return signatureFactory().newTransform(m_transformationAlgorithm, (TransformParameterSpec) null);
		}

	}

	private static final String CLASS_NAME = DefaultReferenceBuilder.class.getName();

	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	/**
	 * Null means the digest is computed during signing. It is set only by withComputedDigest and
	 * cleared by withDigestAlgorithm.
	 */
	private byte[] m_computedDigest;

	/**
	 * Each builder starts with SHA-256 unless withDigestAlgorithm or withComputedDigest replaces
	 * it.
	 */
	private DigestMethod m_digestMethod = digestMethod(DEFAULT_MESSAGE_DIGEST_METHOD);

	private String m_id;

	private String m_reference;

	private String m_referenceType;
	private final List<Transform> m_transformations = new ArrayList<Transform>();

	/**
	 * Adds a transformation thus creating a transformation which is further leveraged
	 * by the API while processing the data. 
	 * 
	 * @param p_transformationAlgorithm the transformation algorithm. This is 
	 * algorithm used for the transformation.
	 */
	protected void addTransformation(final String p_transformationAlgorithm) {
		LOG.entering(CLASS_NAME, "addTransformation", p_transformationAlgorithm);
		
		// Transforms are appended in call order, and a reference applies its transforms in list
		// order. There is no way to remove one once added.
		final Transform transformation = Handle.forGeneralSecurityException(new CreateTransformation(p_transformationAlgorithm));
		m_transformations.add(transformation);
		
		LOG.exiting(CLASS_NAME, "addTransformation");
	}

	/**
	 * Builds a reference which also takes into account whether we have computed
	 * digest or not.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Reference build() {
		LOG.entering(CLASS_NAME, "build");

		// Only the URI is mandatory. Type, id and transforms may stay unset, and the digest method
		// has a default.
		if (m_reference == null || m_reference.length() == 0) {
			final IllegalArgumentException illegalArgumentException = new IllegalArgumentException(
					"reference URI parameter cannot be null or zero in length");
			LOG.throwing(CLASS_NAME, "build", illegalArgumentException);
			throw illegalArgumentException;
		}

		final javax.xml.crypto.dsig.Reference reference;
		// With a precomputed digest the factory is given the value directly, so it is tied to the
		// digest method set alongside it.
		if (m_computedDigest == null) {
			reference = signatureFactory().newReference(m_reference, m_digestMethod, m_transformations, m_referenceType, m_id);
		} else {
			LOG.fine("using precomputed digest");
			reference = signatureFactory().newReference(m_reference, m_digestMethod, m_transformations, m_referenceType, m_id,
					m_computedDigest);
		}

		final DefaultReference ret = new DefaultReference(reference);
		LOG.exiting(CLASS_NAME, "build", ret);

		return ret;
	}

	/**
	 * Sets up the type of the reference in the signature. This is then deferred
	 * to creation of the signature reference
	 * 
	 * @param p_referenceType
	 *            the type of the reference
	 * @return this builder for further chaining.
	 * @see XMLSignatureFactory#newReference(String, DigestMethod, List, String,
	 *      String)
	 */
	@Override
	public ReferenceBuilder ofType(final String p_referenceType) {
		LOG.entering(CLASS_NAME, "ofType", p_referenceType);
		m_referenceType = p_referenceType;
		LOG.exiting(CLASS_NAME, "ofType");
		return this;
	}

	/**
	 * Sets up the reference (URI) which will be used inside of the signature
	 * and presumed to be present in the document
	 * 
	 * @param p_reference
	 *            the URI to reference inside of the signature
	 * @return this builder for further chaining.
	 * @see XMLSignatureFactory#newReference(String, DigestMethod, List, String,
	 *      String)
	 */
	@Override
	public ReferenceBuilder references(final String p_reference) {
		LOG.entering(CLASS_NAME, "references", p_reference);
		m_reference = p_reference;
		LOG.exiting(CLASS_NAME, "references");
		return this;
	}

	/**
	 * Posits that given references computed digest to be used instead of
	 * computing a digest
	 * 
	 * @param p_digestAlgorithm
	 *            the digest algorithm to use
	 * @param p_computedDigest
	 *            the computed digest to use
	 * 
	 * @return this builder for further chaining.
	 * @see XMLSignatureFactory#newReference(String, DigestMethod, List, String,
	 *      String)
	 */
	@Override
	public ReferenceBuilder withComputedDigest(final String p_digestAlgorithm, final byte[] p_computedDigest) {
		LOG.entering(CLASS_NAME, "withComputedDigest", new Object[] { p_digestAlgorithm, p_computedDigest });

		// Order matters: withDigestAlgorithm clears m_computedDigest, so the digest must be stored
		// after this call, not before.
		withDigestAlgorithm(p_digestAlgorithm);
		// Cloned so later changes to the caller's array do not alter the stored digest. A null
		// array throws NullPointerException.
		m_computedDigest = p_computedDigest.clone();

		LOG.exiting(CLASS_NAME, "withComputedDigest");
		return this;
	}

	/**
	 * Sets up the digest algorithm to use when computing given reference. It
	 * also unsets the computed digest if it was previously set up
	 * 
	 * @param p_digestAlgorithm
	 *            the digest algorithm to use
	 * @return this builder for further chaining.
	 * @see XMLSignatureFactory#newDigestMethod(String, javax.xml.crypto.dsig.spec.DigestMethodParameterSpec)
	 */
	@Override
	public ReferenceBuilder withDigestAlgorithm(final String p_digestAlgorithm) {
		LOG.entering(CLASS_NAME, "withDigestAlgorithm", p_digestAlgorithm);
		m_digestMethod = digestMethod(p_digestAlgorithm);
		// A stored digest belongs to the previous algorithm, so changing the algorithm discards
		// it.
		m_computedDigest = null;
		LOG.exiting(CLASS_NAME, "withDigestAlgorithm");
		return this;
	}

	/**
	 * Sets up the ID which will be used when constructing the signature.
	 * 
	 * @param p_id
	 *            the identifier of the signature.
	 * @return this builder for further chaining.
	 * @see XMLSignatureFactory#newReference(String, DigestMethod, List, String,
	 *      String)
	 */
	@Override
	public ReferenceBuilder withId(final String p_id) {
		LOG.entering(CLASS_NAME, "withId", p_id);
		m_id = p_id;
		LOG.exiting(CLASS_NAME, "withId");
		return this;
	}

	/**
	 * Adds given transformations to reference which then are processed during
	 * building
	 * 
	 * @param p_transformationAlgorithms
	 *            the transformation algorithms to add to the reference
	 * 
	 * @return this builder for further chaining.
	 * @see XMLSignatureFactory#newReference(String, DigestMethod, List, String,
	 *      String)
	 */
	@Override
	public ReferenceBuilder withTransformations(final String... p_transformationAlgorithms) {
		LOG.entering(CLASS_NAME, "withTransformations", p_transformationAlgorithms);
		// An empty array adds nothing, while a null array throws NullPointerException. Each
		// algorithm is resolved in turn, so a failure partway keeps the transforms already added.
		for (final String transformationAlgorithm : p_transformationAlgorithms) {
			addTransformation(transformationAlgorithm);
		}

		LOG.exiting(CLASS_NAME, "withTransformations");
		return this;
	}
}
