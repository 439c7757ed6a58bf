package net.dorlavan.pki.signature.xml.advanced;

import java.io.Serializable;
import java.net.URI;

/**
 * <strong>xades:SignaturePolicyIdentifier.xades:SignaturePolicyID.xades:SigPolicyQualifiers</strong>
 * <p>
 * Represents a part of xades:SigPolicyQualifiers Element. Holds a "pointer to a
 * document/site/repository/network location that contains a human readable version of the actual signature policy".
 * </p>
 */
public final class SignaturePolicyUri implements SignaturePolicyQualifier, Serializable {

  /**
   * Satisfies <strong>xades:SigPolicyQualifier.xades:SPURI</strong>.
   */
  private final URI m_uri;

  /**
   * Creates a {@link SignaturePolicyUri} holding the given URI.
   * @param p_uri pointing to something of interest (or not)
   */
  public SignaturePolicyUri(final URI p_uri) {
    // p_uri is not checked for null. An instance holding null throws NullPointerException from
    // equals and hashCode.
    this.m_uri = p_uri;
  }

  /**
   * Checks whether the given {@code p_obj} is a {@link SignaturePolicyUri} and if it is, whether all of its fields have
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
    if (!(p_obj instanceof SignaturePolicyUri)) {
      return false;
    }

    final SignaturePolicyUri other = (SignaturePolicyUri) p_obj;

    // URI.equals compares the scheme and host ignoring case, while the path and fragment must
    // match exactly.
    return m_uri.equals(other.m_uri);
  }

  /**
   * Returns the URI of this {@link SignaturePolicyUri}.
   * @return {@link java.net.URI} of this {@link SignaturePolicyUri}
   */
  public URI getUri() {
    return m_uri;
  }

  @Override
  public int hashCode() {
    // URI.hashCode is consistent with URI.equals, so equal instances hash alike.
    return 7 * m_uri.hashCode();
  }

  /**
   * Prints out this {@link SignaturePolicyUri}'s member fields.
   * @return string representation of this {code SignaturePolicyUri}
   */
  @Override
  public String toString() {
    final StringBuilder buildy = new StringBuilder("SignaturePolicyUri: ");
    buildy.append("uri: '");
    buildy.append(m_uri);
    buildy.append("'");
    return buildy.toString();
  }

}
