/*
 * Holds one signed commitment: an ObjectIdentifier naming the commitment type, optional DOM
 * qualifier elements, and either a flag that applies the commitment to every reference or an
 * explicit array of references. The six public constants build commitment type identifiers from
 * fixed URIs through a helper that runs while the class is initialized. Every public constructor
 * delegates to one private constructor, which sets the all-references flag and turns null arrays
 * into empty ones. The getters hand out copies, so the arrays an instance holds cannot be changed
 * after construction.
 */
package net.dorlavan.pki.signature.xml.advanced;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import net.dorlavan.pki.signature.xml.Reference;

import org.w3c.dom.Element;

/**
 * Commitment-type elements contains an OID and an optional text description, to indicate that a specific commitment has been made by the signer
 * while signing the associated data object. This element also identifies which signed data objects have the indicated commitment.
 *
 *
 */
@SuppressWarnings("javadoc")
public final class CommitmentTypeIndication implements SignedSignatureProperty {

	/**
	 * Wraps the checked URISyntaxException in ExceptionInInitializerError because this helper runs
	 * only from static field initializers, where a checked exception cannot escape; a malformed
	 * literal therefore makes loading of the class fail instead of leaving a constant null.
	 */
	private static ObjectIdentifier commitmentForUri(final String p_uri) {
		URI uri;
		try {
			uri = new URI(p_uri);
		} catch (final URISyntaxException e) {
			throw new ExceptionInInitializerError(e);
		}
		return new ObjectIdentifier(uri);
	}

	public static final ObjectIdentifier PROOF_OF_ORIGIN =
		commitmentForUri("http://uri.etsi.org/01903/v1.2.2#ProofOfOrigin");

	public static final ObjectIdentifier PROOF_OF_RECEIPT =
		commitmentForUri("http://uri.etsi.org/01903/v1.2.2#ProofOfReceipt");

	public static final ObjectIdentifier PROOF_OF_DELIVERY =
		commitmentForUri("http://uri.etsi.org/01903/v1.2.2#ProofOfDelivery");

	public static final ObjectIdentifier PROOF_OF_SENDER =
		commitmentForUri("http://uri.etsi.org/01903/v1.2.2#ProofOfSender");

	public static final ObjectIdentifier PROOF_OF_APPROVAL =
		commitmentForUri("http://uri.etsi.org/01903/v1.2.2#ProofOfApproval");

	public static final ObjectIdentifier PROOF_OF_CREATION =
		commitmentForUri("http://uri.etsi.org/01903/v1.2.2#ProofOfCreation");

	private final boolean m_allReferences;

	private final Element[] m_commitmentTypeQualifiers;

	private final ObjectIdentifier m_commitmentType;

	private final Reference[] m_references;

	/**
	 * The references and qualifiers arrays are cloned, which copies only the array and not the
	 * Reference or Element objects inside it, so later changes to the caller's array do not reach
	 * this instance.
	 */
	private CommitmentTypeIndication(final ObjectIdentifier p_commitmentType, final boolean p_allReferences, final Reference[] p_references,
		final Element[] p_commitmentTypeQualifiers) {
		m_commitmentType = p_commitmentType;
		m_allReferences = p_allReferences;
		if (p_references == null) {
			m_references = new Reference[0];
		} else {
			m_references = p_references.clone();
		}
		if (p_commitmentTypeQualifiers == null) {
			m_commitmentTypeQualifiers = new Element[0];
		} else {
			m_commitmentTypeQualifiers = p_commitmentTypeQualifiers.clone();
		}

	}

	/**
	 * With no references given, the commitment applies to all references and both arrays end up
	 * empty.
	 */
	public CommitmentTypeIndication(final ObjectIdentifier p_commitmentType) {
		this(p_commitmentType, true, null, null);
	}

	public CommitmentTypeIndication(final ObjectIdentifier p_commitmentType, final Element... p_commitmentTypeQualifiers) {
		this(p_commitmentType, true, null, p_commitmentTypeQualifiers);
	}

	/**
	 * Passing references switches the flag to false; an explicitly empty references array still
	 * yields false, so the commitment then names no reference at all.
	 */
	public CommitmentTypeIndication(final ObjectIdentifier p_commitmentType, final Reference... p_references) {
		this(p_commitmentType, false, p_references, null);
	}

	public CommitmentTypeIndication(final ObjectIdentifier p_commitmentType, final Reference[] p_references,
		final Element... p_commitmentTypeQualifiers) {
		this(p_commitmentType, false, p_references, p_commitmentTypeQualifiers);
	}

	@Override
	public boolean equals(final Object p_obj) {
		if (p_obj == this) {
			return true;
		}
		if (! (p_obj instanceof CommitmentTypeIndication)) {
			return false;
		}
		// Fields are compared one by one, and arrays element by element in order, so two
		// indications that list the same references in a different order are not equal.
		final CommitmentTypeIndication other = (CommitmentTypeIndication) p_obj;
		boolean ret = m_commitmentType == null ? other.m_commitmentType == null : m_commitmentType.equals(other.m_commitmentType);
		ret &= m_allReferences == other.m_allReferences;
		ret &= m_references == null ? other.m_references == null : Arrays.equals(m_references, other.m_references);
		ret &=
			m_commitmentTypeQualifiers == null ? other.m_commitmentTypeQualifiers == null : Arrays
				.equals(m_commitmentTypeQualifiers, other.m_commitmentTypeQualifiers);
		return ret;
	}

	public ObjectIdentifier getCommitmentType() {
		return m_commitmentType;
	}

	/**
	 * Returns a fresh copy on each call, so editing the result leaves this instance unchanged; the
	 * Element objects themselves are shared.
	 */
	public Element[] getCommitmentTypeQualifiers() {
		return m_commitmentTypeQualifiers.clone();
	}

	@Override
	public String getName() {
		return "CommitmentTypeIndication";
	}

	public Reference[] getReferences() {
		return m_references.clone();
	}

	@Override
	public int hashCode() {
		int ret = 7 * (m_commitmentType == null ? 0 : m_commitmentType.hashCode());
		ret &= 11 * (m_allReferences ? 3 : 5);
		ret &= 13 * (m_references == null ? 0 : Arrays.hashCode(m_references));
		ret &= 17 * (m_commitmentTypeQualifiers == null ? 0 : Arrays.hashCode(m_commitmentTypeQualifiers));
		return ret;
	}

	public boolean isAppliedToAllReferences() {
		return m_allReferences;
	}

	@Override
	public String toString() {
		final StringBuilder buildy = new StringBuilder("CommitmentTypeIndication: ");
		buildy.append("commitmentType: ");
		buildy.append(m_commitmentType);
		buildy.append(", allReferences: ");
		buildy.append(m_allReferences);
		buildy.append(", references: ");
		if (m_references == null) {
			buildy.append("null");
		} else {
			buildy.append(Arrays.asList(m_references));
		}
		if (m_commitmentTypeQualifiers == null) {
			buildy.append("null");
		} else {
			buildy.append(Arrays.asList(m_commitmentTypeQualifiers));
		}
		return buildy.toString();
	}

}
