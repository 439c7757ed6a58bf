/*
 * Identifies an object by a required URI, with an optional qualifier, an optional description and
 * a list of documentation URIs. Every constructor funnels into the four-argument one, which
 * rejects a null URI and stores a copy of the documentation array, turning null into an empty
 * array. The getter returns a copy of that array, so the fields cannot be changed after
 * construction. Equality and hash codes cover all four fields.
 */
package net.dorlavan.pki.signature.xml.advanced;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;

/**
 * This element contains an OID reference or an URI reference that identifies a specific object in a unique way.
 * Commitment semantics associated with this object identifier may also be indicated. Immutable thread safe.
 *
 *
 */
@SuppressWarnings("javadoc")
public final class ObjectIdentifier implements Serializable {

	/**
	 * Both values are only stored, compared and printed here; a null qualifier means none was
	 * given.
	 */
	public enum QualifierType {
		OIDAsURI, OIDAsURN
	}

	private final String m_description;

	private final URI[] m_documentationReferences;

	private final QualifierType m_qualifier;

	private final URI m_uri;

	public ObjectIdentifier(final URI p_uri) {
		this(p_uri, null, null, null);
	}

	public ObjectIdentifier(final URI p_uri, final QualifierType p_qualifier) {
		this(p_uri, p_qualifier, null, null);
	}

	public ObjectIdentifier(final URI p_uri, final QualifierType p_qualifier, final String p_description) {
		this(p_uri, p_qualifier, p_description, null);
	}

	/**
	 * The convenience constructors pass null for the varargs, which arrives as a null array rather
	 * than as an array holding null, and is replaced by an empty array.
	 */
	public ObjectIdentifier(final URI p_uri, final QualifierType p_qualifier, final String p_description, final URI... p_documentationReferences) {
		if (p_uri == null) {
			throw new IllegalArgumentException("uri argument is required");
		}
		m_uri = p_uri;
		m_qualifier = p_qualifier;
		m_description = p_description;
		if (p_documentationReferences == null) {
			m_documentationReferences = new URI[0];
		} else {
			m_documentationReferences = p_documentationReferences.clone();
		}
	}

	public ObjectIdentifier(final URI p_uri, final String p_description) {
		this(p_uri, null, p_description, null);
	}

	public ObjectIdentifier(final URI p_uri, final String p_description, final URI... p_documentationReferences) {
		this(p_uri, null, p_description, p_documentationReferences);
	}

	@Override
	public boolean equals(final Object p_obj) {
		if (p_obj == this) {
			return true;
		}
		if (! (p_obj instanceof ObjectIdentifier)) {
			return false;
		}
		final ObjectIdentifier other = (ObjectIdentifier) p_obj;
		boolean ret = m_uri.equals(other.m_uri);
		ret &= m_qualifier == null ? other.m_qualifier == null : m_qualifier.equals(other.m_qualifier);
		ret &= m_description == null ? other.m_description == null : m_description.equals(other.m_description);
		// Documentation references must match element by element and in order.
		if (! ret || ! Arrays.equals(m_documentationReferences, other.m_documentationReferences)) {
			return false;
		}
		return true;
	}

	public String getDescription() {
		return m_description;
	}

	public URI[] getDocumentationReferences() {
		return m_documentationReferences.clone();
	}

	public QualifierType getQualifier() {
		return m_qualifier;
	}

	public URI getUri() {
		return m_uri;
	}

	@Override
	public int hashCode() {
		// An absent qualifier or description adds 0, while an empty documentation array still adds
		// 61, since Arrays.hashCode of an empty array is 1.
		int ret = 7 * m_uri.hashCode();
		ret += m_qualifier == null ? 0 : 11 * m_qualifier.hashCode();
		ret += m_description == null ? 0 : 43 * m_description.hashCode();
		ret += 61 * Arrays.hashCode(m_documentationReferences);
		return ret;
	}

	@Override
	public String toString() {
		final StringBuilder buildy = new StringBuilder("ObjectIdentifier: ");
		buildy.append("uri: '");
		buildy.append(m_uri);
		buildy.append("', qualifier: ");
		buildy.append(m_qualifier);
		buildy.append(", description: '");
		buildy.append(m_description);
		buildy.append("', documentation references: ");
		buildy.append(Arrays.asList(m_documentationReferences));
		return buildy.toString();
	}

}
