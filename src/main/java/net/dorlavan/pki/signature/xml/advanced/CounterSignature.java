/*
 * Pairs a DOM node holding a counter signature with the unmarshaller that reads it, and records at
 * most one non-null validation result for it.
 */
package net.dorlavan.pki.signature.xml.advanced;

import net.dorlavan.pki.signature.xml.SignatureUnmarshaller;
import net.dorlavan.pki.signature.xml.validation.SignatureValidationResult;
import net.dorlavan.pki.util.DomUtil;

import org.w3c.dom.Node;

/**
 * Counter signature for XML digital signature. Stores node along with its unmarshaller.
 *
 *
 */
public final class CounterSignature implements UnsignedSignatureProperty {

	/**
	 * Stays null until setValidated stores a result; this is the only field that changes after
	 * construction.
	 */
	private SignatureValidationResult m_validationResult;

	private final SignatureUnmarshaller m_signatureUnmarshaller;

	private final Node m_node;

	/**
	 * Creates instance from passed arguments
	 *
	 * @param p_node
	 *            {@link Node}
	 * @param p_signatureUnmarshaller
	 *            {@link SignatureUnmarshaller}
	 */
	public CounterSignature(final Node p_node, final SignatureUnmarshaller p_signatureUnmarshaller) {
		this.m_node = p_node;
		this.m_signatureUnmarshaller = p_signatureUnmarshaller;
	}

	@Override
	public boolean equals(final Object p_obj) {
		if (p_obj == this) {
			return true;
		}
		if (! (p_obj instanceof CounterSignature)) {
			return false;
		}
		// Equality and hashCode depend only on the node, so two instances with the same node but
		// different unmarshallers or validation results count as equal.
		final CounterSignature other = (CounterSignature) p_obj;
		return m_node.equals(other.m_node);
	}

	@Override
	public String getName() {
		return "CounterSignature";
	}

	public Node getNode() {
		return m_node;
	}

	public SignatureUnmarshaller getSignatureUnmarshaller() {
		return m_signatureUnmarshaller;
	}

	public SignatureValidationResult getValidationResult() {
		return m_validationResult;
	}

	@Override
	public int hashCode() {
		return 7 * m_node.hashCode();
	}

	/**
	 * Accepts one result and throws IllegalStateException on any later call while a result is
	 * stored; passing null leaves the field null, so a following call is still accepted.
	 */
	public void setValidated(final SignatureValidationResult p_validationResult) {
		if (m_validationResult == null) {
			m_validationResult = p_validationResult;
		} else {
			throw new IllegalStateException("counter signature property is already validated");
		}
	}

	@Override
	public String toString() {
		final StringBuilder buildy = new StringBuilder("CounterSignature: ");
		buildy.append(DomUtil.toString(m_node));
		return buildy.toString();
	}

}
