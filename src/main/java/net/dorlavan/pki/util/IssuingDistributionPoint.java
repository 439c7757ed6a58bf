/*
 * Holds the contents of an issuing distribution point CRL extension: its distribution point names,
 * an optional set of reasons and four scope flags. The names array is copied on the way in and on
 * the way out, while the reason set is stored and returned as given. equals compares the names
 * element by element and the reasons as sets, and hashCode combines the same fields, so equal
 * objects get equal hashes.
 */
package net.dorlavan.pki.util;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Set;

/**
 * Counterpart of the IssuingDistributionPoint CRL extension.
 */
public class IssuingDistributionPoint
  implements Serializable {
  private final Object[] m_distributionPointNames;
  /**
   * Null means the reasons are not restricted, which is what convertReasonFlags produces when the
   * reason flags are absent.
   */
  private final Set<RevocationReason> m_onlySomeReasons;
  private final boolean m_indirect;
  private final boolean m_onlyContainsAttributeCerts;
  private final boolean m_onlyContainsCaCerts;
  private final boolean m_onlyContainsUserCerts;

  public IssuingDistributionPoint(final Object[] p_distributionPointNames,
                                  final Set<RevocationReason> p_onlySomeReasons,
                                  final boolean p_indirect,
                                  final boolean p_onlyContainsAttributeCerts,
                                  final boolean p_onlyContainsCaCerts,
                                  final boolean p_onlyContainsUserCerts) {
    // The names array may be null, for an extension without a distribution point name. The copy
    // keeps later changes to the caller's array out of this object.
    m_distributionPointNames = p_distributionPointNames == null ? null : p_distributionPointNames.clone();
    m_onlySomeReasons = p_onlySomeReasons;
    m_indirect = p_indirect;
    m_onlyContainsAttributeCerts = p_onlyContainsAttributeCerts;
    m_onlyContainsCaCerts = p_onlyContainsCaCerts;
    m_onlyContainsUserCerts = p_onlyContainsUserCerts;
  }

  @Override
  public boolean equals(final Object p_obj) {
    if (p_obj == this)
      return true;
    if (!(p_obj instanceof IssuingDistributionPoint))
      return false;
    final IssuingDistributionPoint other = (IssuingDistributionPoint)p_obj;
    // Names compare in order, so the same names listed in a different order make the objects
    // unequal.
    boolean ret = m_distributionPointNames == null ? other.m_distributionPointNames == null : Arrays.equals(m_distributionPointNames, other.m_distributionPointNames);
    // Reason sets compare by containment in both directions, and a null set equals only another
    // null set.
    ret &= m_onlySomeReasons == null ? other.m_onlySomeReasons == null : other.m_onlySomeReasons != null && m_onlySomeReasons.containsAll(other.m_onlySomeReasons) && other.m_onlySomeReasons.containsAll(m_onlySomeReasons);
    ret &= m_indirect == other.m_indirect;
    ret &= m_onlyContainsAttributeCerts == other.m_onlyContainsAttributeCerts;
    ret &= m_onlyContainsCaCerts == other.m_onlyContainsCaCerts;
    ret &= m_onlyContainsUserCerts == other.m_onlyContainsUserCerts;
    return ret;
  }

  public Object[] getDistributionPointNames() {
    return m_distributionPointNames == null ? null : m_distributionPointNames.clone();
  }

  public Set<RevocationReason> getOnlySomeReasons() {
    // The stored set itself is returned, so changes the caller makes to it show up in this
    // object's equals and hashCode.
    return m_onlySomeReasons;
  }

  @Override
  public int hashCode() {
    // Arrays.hashCode depends on order just as Arrays.equals does, and Set.hashCode is a sum over
    // the elements, so hashes agree whenever equals holds.
    int ret = m_distributionPointNames == null ? 0 : 7 * Arrays.hashCode(m_distributionPointNames);
    ret += m_onlySomeReasons == null ? 0 : 17 * m_onlySomeReasons.hashCode();
    // A false flag adds its constant and a true flag adds nothing; for example, with no names and
    // no reasons, all four flags false give 19 + 23 + 27 + 29 = 98.
    ret += m_indirect ? 0 : 19;
    ret += m_onlyContainsAttributeCerts ? 0 : 23;
    ret += m_onlyContainsCaCerts ? 0 : 27;
    ret += m_onlyContainsUserCerts ? 0 : 29;
    return ret;
  }

  public boolean isIndirect() {
    return m_indirect;
  }

  public boolean isOnlyContainsAttributeCerts() {
    return m_onlyContainsAttributeCerts;
  }

  public boolean isOnlyContainsCaCerts() {
    return m_onlyContainsCaCerts;
  }

  public boolean isOnlyContainsUserCerts() {
    return m_onlyContainsUserCerts;
  }

  @Override
  public String toString() {
    final StringBuilder buildy = new StringBuilder("IssuingDistributionPoint: ");
    // When the names are null they are left out entirely, so the text continues straight into the
    // reasons part.
    if (m_distributionPointNames != null) {
      buildy.append("distribution point names: ");
      buildy.append(Arrays.asList(m_distributionPointNames));
    }
    buildy.append(", only some reasons: ");
    buildy.append(m_onlySomeReasons);
    buildy.append(", indirect: ");
    buildy.append(m_indirect);
    buildy.append(", only contains attribute certs: ");
    buildy.append(m_onlyContainsAttributeCerts);
    buildy.append(", only contains CA certs: ");
    buildy.append(m_onlyContainsCaCerts);
    buildy.append(", only contains end-user certs: ");
    buildy.append(m_onlyContainsUserCerts);
    return buildy.toString();
  }
}
