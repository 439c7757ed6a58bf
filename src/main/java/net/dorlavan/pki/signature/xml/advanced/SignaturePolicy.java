package net.dorlavan.pki.signature.xml.advanced;

import java.util.Arrays;

/**
 * <em>(XAdES specific)</em>
 * <p>
 * Represents the user's information about the xades:SignaturePolicyIdentifier (for {@link #explicit} type) or the lack
 * of it (i.e. {@link #implied} type).
 * </p>
 */
public final class SignaturePolicy implements SignedSignatureProperty {

  /**
   * Whether the policy is implied or specified see {@link #implied} or {@link #explicit}.
   */
  private final SignaturePolicyType m_type;

  /**
   * {@link ObjectIdentifier} of the signature policy.
   */
  private final ObjectIdentifier m_identifier;

  /**
   * Digest of the signature policy.
   */
  private final DigestAlgorithmAndValue m_policyDigest;

  /**
   * Optional (possibly empty) array of any signature policy qualifiers that are confronted using the
   * xades:SignaturePolicyQualifiers element (see {@link SignaturePolicyQualifier}).
   */
  private final SignaturePolicyQualifier[] m_policyQualifiers;

  /**
   * <em>(XAdES specific)</em>
   * <p>
   * {@link SignaturePolicyType} determines whether {@link SignaturePolicy} should carry information abut some specific
   * explicitly identified policy type, or if no information exists about computational representation (e.g. grammar,
   * syntax or semantics of the data object to be signed) of it ({@link #implied}).
   * </p>
   */
  public static enum SignaturePolicyType {
    /**
     * Implied signature type. Use when no information about computational representation of what is being signed (e.g.
     * grammar, syntax or semantics of the data object to be signed) exists.
     */
    implied , /**
     * Explicitly identified signature policy type. Use when there is a known computational representation of what is
     * being signed exists (e.g. grammar, syntax or semantics of the data object to be signed); this can get very messy
     * very fast, as there are umpteen ways to identify the representation: object {@link ObjectIdentifier identifier},
     * {@link DigestAlgorithmAndValue digest and value}, {@link SignaturePolicyQualifier qualifiers}.
     */
    explicit;
  }

  /**
   * Creates a {@code SignaturePolicy} with {@link SignaturePolicyType#implied} {@link SignaturePolicyType type}. This
   * means: use when no information about computational representation of what is being signed (e.g. grammar, syntax or
   * semantics of the data object to be signed) exists.
   * @return SignaturePolicy of the implied type, without identifier, digest or qualifiers
   */
  public static SignaturePolicy implied() {
    // The qualifiers varargs receive an empty array here. An implied policy therefore has no
    // identifier, no digest and zero qualifiers.
    return new SignaturePolicy(SignaturePolicyType.implied, null, null);
  }

  /**
   * Creates a {@code SignaturePolicy} for {@link SignaturePolicyType#explicit} {@link SignaturePolicyType type}. The
   * difference between this constructor and {@link #SignaturePolicy(ObjectIdentifier, SignaturePolicyQualifier[])} is
   * that this one expects user to supply a {@link DigestAlgorithmAndValue} value (a "a digest value of the signature
   * policy and a digest algorithm to be used in computing the digest"), as it is the case when
   * xades:SignaturePolicyIdentifier.xades:SignaturePolicyID.xades:SigPolicyHash is user.
   * @param p_identifier of the signature policy
   * @param p_policyDigest of the signature policy
   * @param p_qualifiers of the signature policy
   */
  public SignaturePolicy(final ObjectIdentifier p_identifier,
                         final DigestAlgorithmAndValue p_policyDigest,
                         final SignaturePolicyQualifier... p_qualifiers) {
    // Neither p_identifier nor p_policyDigest is checked for null; both are stored as given.
    this(SignaturePolicyType.explicit, p_identifier, p_policyDigest, p_qualifiers);
  }

  /**
   * Creates a {@code SignaturePolicy} for {@link SignaturePolicyType#explicit} type. The difference between this
   * constructor and {@link #SignaturePolicy(ObjectIdentifier, DigestAlgorithmAndValue,
   * SignaturePolicyQualifier[])} is that this one doesn't expect a
   * {@link DigestAlgorithmAndValue} value. This is meant to be flexible and to satisfy
   * situations when e.g. user wants to specify only signature policy identifier (note that the optional {@code
   * p_qualifiers} may be null).
   * @param p_identifier of the signature policy
   * @param p_qualifiers of the signature policy (optional, may be null)
   */
  public SignaturePolicy(final ObjectIdentifier p_identifier, final SignaturePolicyQualifier... p_qualifiers) {
    // The digest is always null on this path. equals therefore tells this policy apart from one
    // built with a digest, even when the identifier and qualifiers match.
    this(SignaturePolicyType.explicit, p_identifier, null, p_qualifiers);
  }

  /**
   * Creates the given {@code SignaturePolicy} with the specified attributes. Null p_qualifiers are stored as an empty
   * array.
   * @param p_type of the signature policy
   * @param p_identifier of the signature policy
   * @param p_policyDigest used to compute the hash of the signature policy (optimal, may be null)
   * @param p_qualifiers of the signature policy (optional, may be null)
   */
  private SignaturePolicy(final SignaturePolicyType p_type,
                          final ObjectIdentifier p_identifier,
                          final DigestAlgorithmAndValue p_policyDigest,
                          final SignaturePolicyQualifier... p_qualifiers) {
    m_type = p_type;
    m_identifier = p_identifier;
    m_policyDigest = p_policyDigest;
    // An explicit null for the varargs becomes an empty array, so m_policyQualifiers is never null
    // after construction. Otherwise the array is cloned, so later writes to the caller's array do
    // not change this object. The qualifier objects themselves are shared, not copied.
    if (p_qualifiers == null) {
      m_policyQualifiers = new SignaturePolicyQualifier[0];
    } else {
      m_policyQualifiers = p_qualifiers.clone();
    }
  }

  /**
   * Checks whether the given {@code p_obj} is a {@link SignaturePolicy} and if it is, whether all of its fields have
   * equal values to the fields of this object.
   * @param p_obj to be compared against
   * @return whether given {@code p_obj} is equal to this object
   */
  @Override
  public boolean equals(final Object p_obj) {
    // easy checkings first :-)
    if (p_obj == this) {
      return true;
    }
    if (!(p_obj instanceof SignaturePolicy)) {
      return false;
    }

    final SignaturePolicy other = (SignaturePolicy) p_obj;

    // Enum constants are singletons, so == is enough to compare the type.
    boolean ret = m_type == other.m_type;
    ret &= (m_identifier == null) ? (other.m_identifier == null) : (m_identifier.equals(other.m_identifier));
    ret &=
       (m_policyDigest == null) ? (other.m_policyDigest == null) : (m_policyDigest.equals(other.m_policyDigest));
    // qualifier order is significant
    ret &=
       (m_policyQualifiers == null) ? (other.m_policyQualifiers == null) : (Arrays.equals(this.m_policyQualifiers,
        other.m_policyQualifiers));

    if (ret) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * ObjectIdentifier identifier of the signature policy.
   * @return p_identifier of the signature policy
   */
  public ObjectIdentifier getIdentifier() {
    return m_identifier;
  }

  /**
   * {@inheritDoc}
   */
  public String getName() {
    return "SignaturePolicy";
  }

  /**
   * Digest of the signature policy.
   */
  public DigestAlgorithmAndValue getPolicyDigest() {
    return m_policyDigest;
  }

  /**
   * Optional (possibly empty) array of any signature policy qualifiers that are confronted using the
   * xades:SignaturePolicyQualifiers element (see {@link SignaturePolicyQualifier}). <br />
   * <em>Note:</em> The array is cloned before it is returned, as we meant to stay immutable.
   * @return array of signature policy qualifiers (possibly empty, never null)
   */
  public SignaturePolicyQualifier[] getPolicyQualifiers() {
    return m_policyQualifiers.clone();
  }

  /**
   * Type of the signature policy - one of {@link SignaturePolicyType} values.
   * @return m_type of the signature policy
   */
  public SignaturePolicyType getType() {
    return m_type;
  }

  /**
   * Derives the hashCode of this {@code SignaturePolicy} from its member fields.
   * @return semi-unique number for this object
   */
  @Override
  public int hashCode() {
    // Every constructor passes an enum constant, so m_type is never null here. The same fields
    // feed equals, so equal policies hash alike. Enum hashCode is identity based, so the value can
    // differ between JVM runs and should not be persisted. For implied() it is 7 *
    // implied.hashCode() + 0 + 0 + 23 * 1, because Arrays.hashCode of an empty array is 1.
    int ret = 7 * m_type.hashCode();
    ret += (m_identifier == null) ? 0 : 11 * m_identifier.hashCode();
    ret += (m_policyDigest == null) ? 0 : 17 * m_policyDigest.hashCode();
    // qualifier order is significant
    ret += (m_policyQualifiers == null) ? 0 : 23 * Arrays.hashCode(m_policyQualifiers);
    return ret;
  }

  /**
   * Tells the user whether he specified an implied signature policy. Whether {@link #getType()} returns {@link
   * SignaturePolicyType#implied} or {@link SignaturePolicyType#explicit}.
   * @return whether the user specified an implied signature policy
   */
  public boolean isImplied() {
    if (m_type == SignaturePolicyType.implied) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Prints out this {@code SignaturePolicy}'s member fields.
   * @return string representation of this {code SignaturePolicy}
   */
  @Override
  public String toString() {
    final StringBuilder buildy = new StringBuilder("SignaturePolicy: ");

    buildy.append("type: ");
    buildy.append(m_type);

    buildy.append(", identifier: '");
    buildy.append(m_identifier);
    buildy.append("', policy digest: ");

    buildy.append(m_policyDigest);

    buildy.append(", policy qualifiers: ");
    // we can't just unpack array as PMD (in this case only) thinks we're iterating over an array in the String
    if (m_policyQualifiers == null) {
      buildy.append("null");
    } else {
      buildy.append(Arrays.asList(m_policyQualifiers));
    }

    return buildy.toString();
  }

}
