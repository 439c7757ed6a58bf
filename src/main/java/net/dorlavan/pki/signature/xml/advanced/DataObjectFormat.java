package net.dorlavan.pki.signature.xml.advanced;

import java.net.URI;

import net.dorlavan.pki.signature.xml.Reference;

/**
 * Data object format is, describes the format of the signed data object. A data object format is defined as the
 * specific arrangement and/or representation of bits and bytes in an information object when it is communicated or
 * presented. Format specifications frequently define the way of extracting the logical information contents in objects
 * through specific procedures. Examples of such procedures are rendering, interpretation..
 *
 * Format may be derived from a Mime Type, URI, PID or any other identifier. Additionally an encoding may be
 * specified.
 * 
 *
 */
@SuppressWarnings("javadoc")
public final class DataObjectFormat implements SignedDataObjectProperty {
	/**
	 * Builds a format described by text only. The reference must still carry an id, which the main
	 * constructor checks.
	 */
	public static DataObjectFormat newDataObjectFormatWithDescription(final Reference p_reference, final String p_description) {
		return new DataObjectFormat(p_reference, p_description, null, null, null);
	}

	/**
	 * Builds a format identified by MIME type only, for example "text/xml", under the same
	 * reference rules.
	 */
	public static DataObjectFormat newDataObjectFormatWithMimeType(final Reference p_reference, final String p_mimeType) {
		return new DataObjectFormat(p_reference, null, null, p_mimeType, null);
	}

	private final String m_description;

	private final URI m_encoding;

	private final String m_mimeType;

	private final ObjectIdentifier m_objectIdentifier;

	private final Reference m_reference;

	/**
	 * @param p_reference
	 *            reference of data object format, should not be null or empty..
	 * @param p_objectIdentifier
	 */
	public DataObjectFormat(final Reference p_reference, final ObjectIdentifier p_objectIdentifier) {
		this(p_reference, null, p_objectIdentifier, null, null);
	}

	/**
	 * @param p_reference
	 *            reference of data object format.
	 * @param p_description
	 *            of data object format.
	 * @param p_objectIdentifier
	 *            of data object format.
	 * @param p_mimeType
	 *            of data object format.
	 * @param p_encoding
	 *            of data object format.
	 */
	public DataObjectFormat(final Reference p_reference, final String p_description, final ObjectIdentifier p_objectIdentifier, final String p_mimeType,
		final URI p_encoding) {
		// Preconditions: the reference must be non-null and have a non-null id, and at least one
		// of description, objectIdentifier, mimeType or encoding must be set. A reference with
		// only a MIME type is accepted; a reference with nothing else throws.
		if (p_reference == null) {
			throw new IllegalArgumentException("reference argument is required");
		}
		if (p_reference.getId() == null) {
			throw new IllegalArgumentException("reference argument must have id");
		}
		if ((p_description == null) && (p_objectIdentifier == null) && (p_mimeType == null) && (p_encoding == null)) {
			throw new IllegalArgumentException("at least one of: description, objectIdentifier, mimeType, encoding is required");
		}
		// The reference and URI objects are stored as given, not copied.
		this.m_reference = p_reference;
		this.m_description = p_description;
		this.m_objectIdentifier = p_objectIdentifier;
		this.m_mimeType = p_mimeType;
		this.m_encoding = p_encoding;
	}

	@Override
	public boolean equals(final Object p_obj) {
		if (p_obj == this) {
			return true;
		}
		if (! (p_obj instanceof DataObjectFormat)) {
			return false;
		}
		final DataObjectFormat other = (DataObjectFormat) p_obj;
		// Each field is compared null-safely, and the chain stops at the first mismatch.
		boolean ret = this.m_reference == null ? other.m_reference == null : this.m_reference.equals(other.m_reference);
		ret = ret && (this.m_description == null ? other.m_description == null : this.m_description.equals(other.m_description));
		ret =
			ret
				&& (this.m_objectIdentifier == null ? other.m_objectIdentifier == null : this.m_objectIdentifier.equals(other.m_objectIdentifier));
		ret = ret && (this.m_mimeType == null ? other.m_mimeType == null : this.m_mimeType.equals(other.m_mimeType));
		ret = ret && (this.m_encoding == null ? other.m_encoding == null : this.m_encoding.equals(other.m_encoding));
		return ret;
	}

	public String getDescription() {
		return this.m_description;
	}

	public URI getEncoding() {
		return this.m_encoding;
	}

	public String getMimeType() {
		return this.m_mimeType;
	}

	@Override
	public String getName() {
		return "DataObjectFormat";
	}

	public ObjectIdentifier getObjectIdentifier() {
		return this.m_objectIdentifier;
	}

	public Reference getReference() {
		return this.m_reference;
	}

	@Override
	public int hashCode() {
		// Sums the field hashes with a distinct multiplier each. A null field adds zero. The same
		// five fields as equals are used, so equal objects hash alike.
		int ret = this.m_reference == null ? 0 : 7 * this.m_reference.hashCode();
		ret += this.m_objectIdentifier == null ? 0 : 11 * this.m_objectIdentifier.hashCode();
		ret += this.m_description == null ? 0 : 13 * this.m_description.hashCode();
		ret += this.m_mimeType == null ? 0 : 17 * this.m_mimeType.hashCode();
		ret += this.m_encoding == null ? 0 : 23 * this.m_encoding.hashCode();
		return ret;
	}

	/**
	 * Null fields print inside the quotes, for example mime-type: 'null'.
	 */
	@Override
	public String toString() {
		final StringBuilder buildy = new StringBuilder("DataObjectFormat: ");
		buildy.append("reference: ");
		buildy.append(this.m_reference);
		buildy.append(", object identifier: ");
		buildy.append(this.m_objectIdentifier);
		buildy.append(", description: '");
		buildy.append(this.m_description);
		buildy.append("', mime-type: '");
		buildy.append(this.m_mimeType);
		buildy.append("', encoding: '");
		buildy.append(this.m_encoding);
		buildy.append("'");
		return buildy.toString();
	}

}
