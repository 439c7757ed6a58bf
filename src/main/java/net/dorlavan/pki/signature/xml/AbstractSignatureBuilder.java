/*
 * Holds the builder state shared by signature builders: a canonicalization method, a signature
 * method and the parent node the signature belongs under, with the document derived from that
 * parent. Method URIs are turned into XML DSig objects as soon as they are set, through the shared
 * factory inherited from AbstractSignatureBase, each via a small Handle callback. The constructor
 * fixes a canonicalization method, whereas the signature method stays null until
 * withSignatureMethod is called.
 */
package net.dorlavan.pki.signature.xml;

import java.security.GeneralSecurityException;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;

import net.dorlavan.pki.util.DomUtil;
import net.dorlavan.pki.util.Handle;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Provides basic aspects of building a signature.
 */
abstract class AbstractSignatureBuilder extends AbstractSignatureBase implements SignatureBuilder {

	private static final class CreateCanonicalizationMethod implements Handle.Callback<CanonicalizationMethod, GeneralSecurityException> {

		private final String m_method;

		public CreateCanonicalizationMethod(final String p_method) {
			m_method = p_method;
		}

		@Override
		public CanonicalizationMethod perform() throws GeneralSecurityException {
			// The cast picks the newCanonicalizationMethod overload taking
			// C14NMethodParameterSpec; a bare null would be ambiguous with the XMLStructure
			// overload.
			return signatureFactory().newCanonicalizationMethod(m_method, (C14NMethodParameterSpec) null);
		}

	}

	private final class CreateSignatureMethod implements Handle.Callback<SignatureMethod, GeneralSecurityException> {

		private final String m_method;

		public CreateSignatureMethod(final String p_method) {
			m_method = p_method;
		}

		@Override
		public SignatureMethod perform() throws GeneralSecurityException {
			// newSignatureMethod has a single two-argument form, so null needs no cast here; it
			// means no algorithm parameters.
			return signatureFactory().newSignatureMethod(m_method, null);
		}

	}

	private static final String CLASS_NAME = AbstractSignatureBuilder.class.getName();

	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	private static final String PARENT_METHOD_NAME = "parent";

	private CanonicalizationMethod m_canonicalizationMethod;

	/**
	 * Defaults to the node DomUtil.newDocument() returns, so document() has something to resolve
	 * even if parent(Node) is never called.
	 */
	private Node m_parent = DomUtil.newDocument();

	private SignatureMethod m_signatureMethod;

	/**
	 * Indicates the canonicalization to occur for the underlying signature.
	 * 
	 * @param p_canonicalizationMethod
	 *            the method used for canonicalization operation
	 */
	protected AbstractSignatureBuilder(final String p_canonicalizationMethod) {
		LOG.entering(CLASS_NAME, "<init>", p_canonicalizationMethod);

		// withCanonicalizationMethod is final, so no subclass override can run here before the
		// subclass has finished constructing.
		withCanonicalizationMethod(p_canonicalizationMethod);

		LOG.exiting(CLASS_NAME, "<init>");
	}

	public final CanonicalizationMethod canonicalizationMethod() {
		LOG.entering(CLASS_NAME, "canonicalizationMethod");
		LOG.exiting(CLASS_NAME, "canonicalizationMethod", m_canonicalizationMethod);
		return m_canonicalizationMethod;
	}

	public final Document document() {
		LOG.entering(CLASS_NAME, "document");

		// A Document has no owner document (getOwnerDocument returns null for it), so it is
		// returned as is; any other node yields the document it belongs to.
		if (m_parent instanceof Document) {
			return (Document) m_parent;
		}

		final Document ret = m_parent.getOwnerDocument();
		LOG.exiting(CLASS_NAME, "document", ret);
		return ret;
	}

	protected final Node parent() {
		LOG.entering(CLASS_NAME, PARENT_METHOD_NAME);
		LOG.exiting(CLASS_NAME, PARENT_METHOD_NAME, m_parent);
		return m_parent;
	}

	/**
	 * Sets up the given parent node for the signature.
	 * 
	 * @param p_newParent
	 *            the new parent to use
	 * @return parent which is to be used
	 */
	public final Node parent(final Node p_newParent) {
		LOG.entering(CLASS_NAME, PARENT_METHOD_NAME, p_newParent);
		// The parent must not be null if document() will be called, since document() dereferences
		// it.
		m_parent = p_newParent;
		LOG.exiting(CLASS_NAME, PARENT_METHOD_NAME, m_parent);
		return m_parent;
	}

	public final SignatureMethod signatureMethod() {
		LOG.entering(CLASS_NAME, "signatureMethod");
		LOG.exiting(CLASS_NAME, "signatureMethod", m_signatureMethod);
		return m_signatureMethod;
	}

	/**
	 * Sets up the algorithm to use in order to produce canonicalization of the
	 * contents.
	 * 
	 * @param p_method
	 *            the canonical method to use
	 * 
	 * @return this builder for further chaining
	 */
	@Override
	public final SignatureBuilder withCanonicalizationMethod(final String p_method) {
		LOG.entering(CLASS_NAME, "withCanonicalizationMethod", p_method);
		m_canonicalizationMethod = Handle.forGeneralSecurityException(new CreateCanonicalizationMethod(p_method));
		LOG.exiting(CLASS_NAME, "withCanonicalizationMethod");
		return this;
	}

	@Override
	public final SignatureBuilder withSignatureMethod(final String p_method) {
		LOG.entering(CLASS_NAME, "withSignatureMethod", p_method);
		m_signatureMethod = Handle.forGeneralSecurityException(new CreateSignatureMethod(p_method));
		LOG.exiting(CLASS_NAME, "withSignatureMethod");
		return this;
	}
}
