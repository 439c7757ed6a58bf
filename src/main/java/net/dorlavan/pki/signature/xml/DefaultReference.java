/*
 * Adapts a javax.xml.crypto.dsig.Reference to this package's Reference interface by delegating
 * each getter to it, and defines equality, hashing and text form from the digest algorithm, URI,
 * ID and type.
 */
package net.dorlavan.pki.signature.xml;

import javax.xml.crypto.Data;
import javax.xml.crypto.dsig.DigestMethod;

final class DefaultReference implements Reference {

	private final javax.xml.crypto.dsig.Reference m_reference;

	public DefaultReference(final javax.xml.crypto.dsig.Reference p_reference) {
		m_reference = p_reference;
	}

	@Override
	public Data dereference() {
		return m_reference.getDereferencedData();
	}
	
	@Override
	public boolean equals(final Object p_obj) {
		if (p_obj == this)
			return true;
		// Equality is checked against any Reference implementation through its interface getters,
		// not only against other DefaultReference instances.
		if (!(p_obj instanceof Reference))
			return false;
		
		final Reference other = (Reference)p_obj;
		
		// A digest method is expected to be present; URI, ID and type may each be null, and two
		// nulls match. Transforms and digest values are not compared.
		boolean ret = getDigestAlgorithm().equals(other.getDigestAlgorithm());
		ret &= getUri() == null ? other.getUri() == null : getUri().equals(other.getUri());
		ret &= getId() == null ? other.getId() == null : getId().equals(other.getId());
		ret &= getType() == null ? other.getType() == null : getType().equals(other.getType());
		
		return ret;
	}
	
	@Override
	public String getDigestAlgorithm() {
		final DigestMethod digestMethod = m_reference.getDigestMethod();
		return digestMethod.getAlgorithm();
	}
	
	@Override
	public String getId() {
		return m_reference.getId();
	}
	
	public javax.xml.crypto.dsig.Reference getReference() {
		return m_reference;
	}

	@Override
	public String getType() {
		return m_reference.getType();
	}

	@Override
	public String getUri() {
		return m_reference.getURI();
	}
	
	@Override
	public int hashCode() {
		// Same four fields as equals, with null fields contributing zero.
		int ret = 7 * getDigestAlgorithm().hashCode();
		ret += getUri() == null ? 0 : 11 * getUri().hashCode();
		ret += getId() == null ? 0 : 17 * getId().hashCode();
		ret += getType() == null ? 0 : 23 * getType().hashCode();
		return ret;
	}

	@Override
	public String toString() {
		// Only non-null parts are printed, separated by commas; with ID a and URI u but no type
		// the result is reference [id: 'a', uri: 'u'].
		final StringBuilder builder = new StringBuilder("reference [");
		final String identifier = getId();
		if (identifier != null) {
			builder.append("id: '");
			builder.append(identifier);
		}
		
		final String type = getType();
		if (type != null) {
			if (identifier != null) {
				builder.append("', ");
			}
			builder.append("type: '");
			builder.append(type);
		}
		
		final String uri = getUri();
		if (uri != null) {
			if (identifier != null || type != null) {
				builder.append("', ");
			}
			builder.append("uri: '");
			builder.append(uri);
			builder.append("'");
		}
		builder.append("]");
		
		return builder.toString();
	}
}
