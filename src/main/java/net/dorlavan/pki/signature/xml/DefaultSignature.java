/*
 * Wraps a javax.xml.crypto.dsig.XMLSignature together with its DOM signature node, the
 * URIDereferencer to use with it and a list of properties added after construction. The algorithm
 * getters read the SignedInfo of the wrapped signature on each call, and getReferences wraps each
 * of its references in a DefaultReference.
 */
package net.dorlavan.pki.signature.xml;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;

import net.dorlavan.pki.signature.xml.advanced.Property;

import org.w3c.dom.Node;

final class DefaultSignature implements XmlDsigSignature {
	
	private final XMLSignature m_xmlSignature;
	/**
	 * Filled only through addProperty; starts empty and may hold duplicates, which equals and
	 * hashCode ignore.
	 */
	private final List<Property> m_properties = new ArrayList<Property>();
	private final Node m_signature;
	private final URIDereferencer m_uriDereferencer;

	DefaultSignature(final Node p_signature, final XMLSignature p_xmlSignature, final URIDereferencer p_uriDereferencer) {
		m_signature = p_signature;
		m_xmlSignature = p_xmlSignature;
		m_uriDereferencer = p_uriDereferencer;
	}
	
	protected void addProperty(final Property p_property) {
		m_properties.add(p_property);
	}
	
	@Override
	public boolean equals(final Object p_obj) {
		if (p_obj == this) {
			return true;
		}
		if (!(p_obj instanceof DefaultSignature)) {
			return false;
		}
		
		final DefaultSignature other = (DefaultSignature) p_obj;
		
		// The URIDereferencer is not part of equality; the node and the XMLSignature use their own
		// equals.
		boolean ret = m_signature.equals(other.m_signature);
		ret &= m_xmlSignature.equals(other.m_xmlSignature);
		
		// Properties are compared only when the rest matches, and as sets: each list must contain
		// every element of the other, so [a, b] equals [b, a, a].
		if (ret) {
			ret = m_properties.containsAll(other.m_properties);
			ret &= other.m_properties.containsAll(m_properties);
		}
		
		return ret;
	}
	
	@Override
	public String getCanonicalizationAlgorithm() {
		final SignedInfo signedInfo = signedInfo();
		final CanonicalizationMethod canonicalizationMethod = signedInfo.getCanonicalizationMethod();
		return canonicalizationMethod.getAlgorithm();
	}
	
	@Override
	public Property[] getProperties() {
		// Returns a new array on each call, so changing the array leaves this signature's property
		// list untouched.
		return m_properties.toArray(new Property[m_properties.size()]);
	}
	
	@Override
	public Reference[] getReferences() {
		final SignedInfo signedInfo = signedInfo();
		final List<javax.xml.crypto.dsig.Reference> references = signedInfo.getReferences();
		int count = 0;
		// The array is sized to the SignedInfo list and filled in the same order, so index i
		// matches the i-th reference there.
		final Reference[] ret = new Reference[references.size()];
		for (final javax.xml.crypto.dsig.Reference reference : references) {
			ret[count++] = new DefaultReference(reference);
		}
		return ret;
	}
	
	@Override
	public Node getSignature() {
		return m_signature;
	}
	
	/**
	 * @return the signature algorithm used for signature, for example
	 * SignatureMethod.HMAC_SHA512
	 * 
	 * @see SignatureMethod#HMAC_SHA512
	 */
	@Override
	public String getSignatureAlgorithm() {
		final SignedInfo signedInfo = signedInfo();
		final SignatureMethod signatureMethod = signedInfo.getSignatureMethod();
		return signatureMethod.getAlgorithm();
	}
	
	@Override
	public String getSignatureId() {
		return m_xmlSignature.getId();
	}
	
	@Override
	public String getSignatureValueIdentifier() {
		// Reads the Id attribute of the SignatureValue element, which may be null when none was
		// set.
		final XMLSignature.SignatureValue value = m_xmlSignature.getSignatureValue();
		return value.getId();
	}
	
	@Override
	public int hashCode() {
		int ret = 7 * m_signature.hashCode();
		ret += 17 * m_xmlSignature.hashCode();
		// As in equals, order and repeats of the properties do not count.
		ret += 23 * new HashSet<Property>(m_properties).hashCode();
		
		return ret;
	}
	
	@Override
	public XMLSignature implementation() {
		return m_xmlSignature;
	}

	@Override
	public URIDereferencer uriDereferencer() {
		return m_uriDereferencer;
	}

	/**
	 * Each getter calls this afresh rather than caching, so it always reflects the wrapped
	 * XMLSignature.
	 */
	protected SignedInfo signedInfo() {
		return m_xmlSignature.getSignedInfo();
	}
	
	@Override
	public String toString() {
		final StringBuilder buildy = new StringBuilder("DefaultSignature: ");
		buildy.append("signature: ").append(m_signature);
		buildy.append(", xml signature: ").append(m_xmlSignature);
		buildy.append(", properties: ").append(m_properties);
		
		return buildy.toString();
	}

}
