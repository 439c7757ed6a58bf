/*
 * Pairs a digest algorithm name with the digest bytes, rejecting missing parts at construction and
 * copying the bytes on the way in and on the way out, so the held array does not change.
 */
package net.dorlavan.pki.signature.xml.advanced;

import java.io.Serializable;
import java.util.Arrays;

import net.dorlavan.pki.signature.xml.AbstractSignatureBase;

import org.apache.commons.codec.binary.Base64;

/**
 * Type hold values of digest. Thread safe, immutable.
 *
 *
 */
@SuppressWarnings("javadoc")
public final class DigestAlgorithmAndValue extends AbstractSignatureBase implements Serializable {

	private final byte[] m_value;

	private final String m_digestAlgorithm;

	public DigestAlgorithmAndValue(final String p_digestAlgorithm, final byte[] p_value) {
		// An empty byte array is refused like a null one, so every instance holds at least one
		// byte.
		if (p_digestAlgorithm == null || p_value == null || p_value.length == 0) {
			throw new IllegalArgumentException("both digest algorithm and value are required");
		}
		m_digestAlgorithm = p_digestAlgorithm;
		m_value = p_value.clone();
	}

	@Override
	public boolean equals(final Object p_obj) {
		if (p_obj == this) {
			return true;
		}
		if (! (p_obj instanceof DigestAlgorithmAndValue)) {
			return false;
		}
		final DigestAlgorithmAndValue other = (DigestAlgorithmAndValue) p_obj;
		// The algorithm name is compared as an exact, case-sensitive string, so two spellings of
		// the same algorithm make the objects unequal.
		if (m_digestAlgorithm.equals(other.m_digestAlgorithm) && Arrays.equals(m_value, other.m_value)) {
			return true;
		}
		return false;
	}

	public String getDigestAlgorithm() {
		return m_digestAlgorithm;
	}

	public byte[] getValue() {
		return m_value.clone();
	}

	@Override
	public int hashCode() {
		return 7 * m_digestAlgorithm.hashCode() + 11 * Arrays.hashCode(m_value);
	}

	@Override
	public String toString() {
		final StringBuilder buildy = new StringBuilder("DigestAlgorithmAndVale [");
		buildy.append("algorithm: ");
		buildy.append(m_digestAlgorithm);
		buildy.append(" digest: ");
		// Shows the digest in Base64; for example, the bytes 1, 2, 3 print as AQID.
		buildy.append(new String(Base64.encodeBase64(m_value)));
		buildy.append(']');
		return buildy.toString();
	}
}
