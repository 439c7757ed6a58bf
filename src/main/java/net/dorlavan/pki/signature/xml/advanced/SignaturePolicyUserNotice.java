package net.dorlavan.pki.signature.xml.advanced;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Represents <code>UserNotice</code>, consisting of a notice reference and/or an explicit text.
 */
public final class SignaturePolicyUserNotice implements SignaturePolicyQualifier, Serializable {

    /**
     * Null only when m_explicitText is non-null; the constructor rejects both being null.
     */
    private final NoticeReference m_noticeReference;

    private final String m_explicitText;

    /**
     * Helper class grouping <code>organization</code> and <code>noticeNumbers</code> part of the <code>noticeReference</code> element.
     */
    public static final class NoticeReference implements Serializable {

        private final String m_organization;

        /**
         * Only assigned in the constructor and never null; it holds an empty array when no numbers
         * were given.
         */
        private BigInteger[] m_noticeNumbers;

        public NoticeReference(final String organization, final BigInteger... noticeNumbers) {
            m_organization = organization;
            // A varargs parameter is null only when null is passed explicitly. Storing an empty
            // array instead lets equals, hashCode and toString use the field without null checks.
            if (noticeNumbers == null) {
                m_noticeNumbers = new BigInteger[]{};
            } else {
                // The copy means later writes to the caller's array do not change this reference.
                m_noticeNumbers = noticeNumbers.clone();
            }
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof NoticeReference)) {
                return false;
            }

            final NoticeReference other = (NoticeReference)obj;
            // The organization must be non-null, because both equals and hashCode dereference it.
            if (!m_organization.equals(other.m_organization)) {
                return false;
            }
            // The comparison is element by element and order matters, so numbers {1, 2} do not
            // equal {2, 1}.
            if (!Arrays.equals(m_noticeNumbers, other.m_noticeNumbers)) {
                return false;
            }

            return true;
        }

        /**
         * Notice numbers of this NoticeReference.
         * @return array containing notice numbers
         */
        public BigInteger[] getNoticeNumbers() {
            // Returns a copy, so callers cannot change the stored numbers.
            return m_noticeNumbers.clone();
        }

        /**
         * Name of notice organization of this NoticeReference.
         * @return string describing notice organization
         */
        public String getOrganization() {
            return m_organization;
        }

        @Override
         public int hashCode() {
            // Built from the same two fields as equals, so equal references give equal hashes.
            return 7 * m_organization.hashCode() + 17 * Arrays.hashCode(m_noticeNumbers);
        }

        @Override
        public String toString() {
            final StringBuilder buildy = new StringBuilder("NoticeReference: ");
            // Arrays.asList prints the numbers as a list like [1, 2] rather than the array's
            // identity.
            buildy.append("organization: '").append(m_organization).append("', notice numbers: ").append(Arrays.asList(m_noticeNumbers));

            return buildy.toString();
        }
    }

    /**
     * Constructor. At least one of <code>noticeReference</code> and <code>explicitText</code> must be non-null.
     * @param noticeReference NoticeReference of this SignaturePolicyUserNotice
     */
    public SignaturePolicyUserNotice(final NoticeReference noticeReference) {
        this(noticeReference, null);
    }

    /**
     * Constructor. At least one of <code>noticeReference</code> and <code>explicitText</code> must be non-null.
     * @param noticeReference NoticeReference of this SignaturePolicyUserNotice
     * @param explicitText explicit message displayed as the notice.
     */
    public SignaturePolicyUserNotice(final NoticeReference noticeReference, final String explicitText) {
        // Only two nulls are rejected. An empty explicit text still counts as present.
        if (noticeReference == null && explicitText == null) {
            throw new IllegalArgumentException("at least one of noticeRefernce or explicitText is required");
        }

        m_noticeReference = noticeReference;
        m_explicitText = explicitText;
    }

    /**
     * Constructor. At least one of <code>noticeReference</code> and <code>explicitText</code> must be non-null.
     * @param explicitText explicit message displayed as the notice.
     */
    public SignaturePolicyUserNotice(final String explicitText) {
        this(null, explicitText);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SignaturePolicyUserNotice)) {
            return false;
        }

        final SignaturePolicyUserNotice other = (SignaturePolicyUserNotice)obj;
        // The reference comparison is null-safe: two notices without a reference match on this
        // field.
        boolean ret = m_noticeReference == null ? other.m_noticeReference == null : m_noticeReference.equals(other.m_noticeReference);
        if (!ret) {
            return false;
        }

        ret = m_explicitText == null ? other.m_explicitText == null : m_explicitText.equals(other.m_explicitText);
        if (!ret) {
            return false;
        }

        return true;
    }

    /**
     * Getter.
     * @return explicitText
     */
    public String getExplicitText() {
        return m_explicitText;
    }

    /**
     * Getter.
     * @return noticeReference
     */
    public NoticeReference getNoticeReference() {
        return m_noticeReference;
    }

    @Override
    public int hashCode() {
        // An absent part adds 0, so a notice with only explicit text hashes to 17 * text hash.
        int ret = m_noticeReference == null ? 0 : 7 * m_noticeReference.hashCode();
        ret += m_explicitText == null ? 0 : 17 * m_explicitText.hashCode();

        return ret;
    }

    @Override
    public String toString() {
        final StringBuilder buildy = new StringBuilder("SignaturePolicyUserNotice: ");
        // Absent parts print as null.
        buildy.append("notice reference: ").append(m_noticeReference).append(", explicit text: '").append(m_explicitText).append("'");

        return buildy.toString();
    }
}
