package net.dorlavan.pki.certificate.validation;

import java.io.Serializable;
import java.util.Arrays;

/** Represents a certificate validation error. */
public final class CertificateValidationError implements Serializable {

    private final String m_description;

    private final String[] m_parameters;

    /**
     * Constructs an error with specified description and parameters.
     *
     * @param p_description description to be used, should be localization-friendly key
     * @param p_parameters  parameters to be interpolated into description, or <code>null</code> to denote no parameters
     */
    public CertificateValidationError(String p_description, String... p_parameters) {
        // equals, hashCode and toString all call methods on the description, so it must not be
        // null.
        m_description = p_description;
        // A null parameter array is stored as an empty one, so an error built with no parameters
        // equals one built with explicit null.
        if (p_parameters == null) {
            m_parameters = new String[0];
        } else {
            // The clone keeps later changes to the caller's array from altering equals and
            // hashCode.
            m_parameters = p_parameters.clone();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object p_obj) {
        if (p_obj == this) {
            return true;
        }
        if (! (p_obj instanceof CertificateValidationError)) {
            return false;
        }
        CertificateValidationError other = (CertificateValidationError) p_obj;
        if (m_description.equals(other.m_description) && Arrays.equals(m_parameters, other.m_parameters)) {
            return true;
        }
        return false;
    }

    /**
     * Gets a description of the error which refers to a message pattern.
     *
     * @return a message pattern
     */
    public String getDescription() {
        return m_description;
    }

    /**
     * Retrieves parameters to be interpolated into error description.
     *
     * @return a copy of parameters array
     */
    public String[] getParameters() {
        // A copy is returned so callers cannot change the fields used by equals and hashCode.
        return this.m_parameters.clone();
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Uses the same fields as equals, and Arrays.hashCode matches Arrays.equals, so equal
        // errors hash alike.
        return (7 * m_description.hashCode()) + (17 * Arrays.hashCode(m_parameters));
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        // Description "key" with parameters {"a", "b"} prints "key [a, b]"; with no parameters it
        // prints "key []".
        StringBuilder buildy = new StringBuilder(m_description);
        buildy.append(" [");
        for (int i = 0; i < m_parameters.length; i++) {
            if (i != 0) {
                buildy.append(", ");
            }
            buildy.append(m_parameters[i]);
        }
        buildy.append("]");
        return buildy.toString();
    }

}
