/*
 * Holds the CRL issuer, the reason set, the distribution point names and the URIs of one
 * distribution point. The arrays are cloned when they come in and again when they go out. Both
 * equals and hashCode use all four fields, so instances can serve as set members and map keys.
 */
package net.dorlavan.pki.util;

import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Counterpart of one DistributionPoint of the CRLDistributionPoints certificate extension.
 */
public class DistributionPoint
  implements Serializable {
  private final X500Principal m_crlIssuer;
  private final Set<RevocationReason> m_reasons;
  private final Object[] m_distributionPointNames;
  private final URI[] m_uris;

  public DistributionPoint(final X500Principal p_crlIssuer,
                           final Set<RevocationReason> p_reasons,
                           final Object[] p_distributionPointNames,
                           final URI[] p_uris) {
    m_crlIssuer = p_crlIssuer;
    m_reasons = p_reasons;
    // Both arrays must be non-null, since clone is called on them; the copies keep later changes
    // to the caller's arrays out of this object.
    m_distributionPointNames = p_distributionPointNames.clone();
    m_uris = p_uris.clone();
  }

  @Override
  public boolean equals(final Object p_obj) {
    if (p_obj == this)
      return true;
    if (!(p_obj instanceof DistributionPoint))
      return false;
    final DistributionPoint other = (DistributionPoint)p_obj;
    boolean ret = m_crlIssuer == null ? other.m_crlIssuer == null : m_crlIssuer.equals(other.m_crlIssuer);
    // Reasons match when each set contains the other, so two sets holding the same reasons are
    // equal whatever their Set class; two nulls also match.
    ret &= m_reasons == null ? other.m_reasons == null : other.m_reasons != null && m_reasons.containsAll(other.m_reasons) && other.m_reasons.containsAll(m_reasons);
    ret &= Arrays.equals(m_distributionPointNames, other.m_distributionPointNames);
    ret &= Arrays.equals(m_uris, other.m_uris);
    return ret;
  }

  public X500Principal getCrlIssuerX500Principal() {
    return m_crlIssuer;
  }

  public Object[] getDistributionPointNames() {
    return m_distributionPointNames.clone();
  }

  public Set<RevocationReason> getReasons() {
    return m_reasons;
  }

  public URI[] getUriNames() {
    return m_uris.clone();
  }

  @Override
  public int hashCode() {
    // Weighted sum of the field hashes; it stays consistent with equals because equal sets have
    // equal hash codes under the Set contract, and Arrays.hashCode follows Arrays.equals.
    int ret = m_crlIssuer == null ? 0 : 5 * m_crlIssuer.hashCode();
    ret += m_reasons == null ? 0 : 17 * m_reasons.hashCode();
    ret += 7 * Arrays.hashCode(m_distributionPointNames);
    ret += 11 * Arrays.hashCode(m_uris);
    return ret;
  }

  @Override
  public String toString() {
    final StringBuilder buildy = new StringBuilder("DistributionPoint: ");
    buildy.append("crl issuer: ");
    buildy.append(m_crlIssuer);
    buildy.append(", reasons: ");
    buildy.append(m_reasons);
    buildy.append(", distribution point names: ");
    buildy.append(Arrays.asList(m_distributionPointNames));
    buildy.append(", uris: ");
    buildy.append(Arrays.asList(m_uris));
    return buildy.toString();
  }
}
