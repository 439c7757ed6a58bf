/*
 * Rejects a certificate unless the key usages it asserts are exactly the required set, neither
 * fewer nor more. A certificate with no key usage extension, or with no bits set, is rejected as
 * well. Each rejection reports the found usages and the required usages as text.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.dorlavan.pki.certificate.KeyUsage;
import net.dorlavan.pki.certificate.validation.CertificateValidationContext;

public final class RequiredKeyUsageValidator
    implements CertificateValidation
{

    private static final String CLASS_NAME = RequiredKeyUsageValidator.class.getName();

    private static final Logger LOG = Logger.getLogger(CLASS_NAME);

    private final EnumSet<KeyUsage> m_requiredKeyUsages;

    public RequiredKeyUsageValidator(KeyUsage... p_keyUsages)
    {
        // EnumSet.copyOf of an empty collection throws IllegalArgumentException, so at least one
        // usage must be given.
        m_requiredKeyUsages = EnumSet.copyOf(Arrays.asList(p_keyUsages));
    }

    @Override
    public void performValidation(
        CertificateValidationContext p_context,
        X509Certificate p_certificate,
        X509Certificate... p_additionalCertificates
    )
    {
        LOG.entering(CLASS_NAME, "performValidation", new Object[] {p_context, p_certificate, p_additionalCertificates});
        // Returns null when the certificate has no key usage extension. Otherwise bit i of the
        // extension is at index i.
        final boolean[] givenKeyUsages = p_certificate.getKeyUsage();

        if (givenKeyUsages == null) {
            p_context.reject(
                    "certificate.invalid.required_key_usage",
                    "[]",
                    m_requiredKeyUsages.toString());
            return;
        }

        final List<KeyUsage> given = new ArrayList<>();
        final KeyUsage[] allValues = KeyUsage.values();
        // Bit i is mapped to the KeyUsage constant at ordinal i. Walking backwards and inserting
        // at the front keeps ascending order: true, false, true gives the constants at ordinals 0
        // and 2.
        for (int i = (givenKeyUsages.length - 1); i >= 0; i--) {
            if (givenKeyUsages[i])
                given.add(0, allValues[i]);
        }

        LOG.log(Level.FINE, "key usage from the certificate: {0}, required key usage: {1}", new Object[] {given, m_requiredKeyUsages});
        // The isEmpty check must come first because EnumSet.copyOf throws on an empty list.
        // Equality is exact, so if the required set is {0} and the certificate asserts {0, 2}, the
        // certificate is rejected.
        if (given.isEmpty() || !EnumSet.copyOf(given).equals(m_requiredKeyUsages)) {
            p_context.reject(
                    "certificate.invalid.required_key_usage",
                    given.toString(),
                    m_requiredKeyUsages.toString()
            );
        }
    }

}
