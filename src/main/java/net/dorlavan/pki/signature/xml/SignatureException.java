/*
 * Unchecked exception for failures in signature creation, unmarshalling or verification. Each
 * public constructor accepts one checked cause type and pairs it with a fixed message string,
 * while the protected one lets subclasses choose the message. MarshalException and SAXException
 * share the same message, so only the cause tells them apart.
 */
package net.dorlavan.pki.signature.xml;

import java.io.IOException;

import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.xml.sax.SAXException;

/**
 * Exception that is thrown if an error occurs during signature creation,
 * unmarshalling or verification.
 */
public class SignatureException extends RuntimeException {
	
	public SignatureException( final IOException p_cause ) {
		this( "error.io", p_cause );
	}
	
	public SignatureException( final KeySelectorException p_cause ) {
		this( "error.signature.key", p_cause );
	}
	
	public SignatureException( final MarshalException p_cause ) {
		this("error.signature.xml", p_cause );
	}

	public SignatureException( final SAXException p_cause ) {
		this("error.signature.xml", p_cause );
	}

	protected SignatureException( final String p_message, final Throwable p_cause ) {
		super( p_message, p_cause );
	}

    public SignatureException( final XMLSignatureException p_cause ) {
        this("error.signature", p_cause );
    }

}
