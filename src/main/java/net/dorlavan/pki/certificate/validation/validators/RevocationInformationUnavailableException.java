/*
 * Is a CertPathValidatorException that carries a message about revocation data that could not be
 * reached, and whose toString adds a fixed explanation before that message.
 */
package net.dorlavan.pki.certificate.validation.validators;

import java.security.cert.CertPathValidatorException;

public class RevocationInformationUnavailableException
        extends CertPathValidatorException
{

    public RevocationInformationUnavailableException(String p_message)
    {
        super(p_message);
    }

    @Override
    public String toString()
    {
        return new StringBuilder()
            .append("RevocationInformationUnavailableException: we were unable to access revocation information due to: ")
            .append(getMessage())
            .toString();
    }

}
