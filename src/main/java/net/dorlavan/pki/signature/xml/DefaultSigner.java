/*
 * Holds a signer's public key together with its X.509 certificate as an immutable value. The
 * one-argument constructor takes the key from the certificate, while the two-argument one accepts
 * a key that may differ from it. Equality and hash code combine both fields and allow a null
 * certificate, but getDistinguishedName needs a certificate.
 */
package net.dorlavan.pki.signature.xml;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

final class DefaultSigner implements Signer
{
    private final X509Certificate m_signerCertificate;
    private final PublicKey m_signerKey;
    
    public DefaultSigner( final PublicKey p_key, final X509Certificate p_signerCertificate )
    {
        m_signerKey = p_key;
        m_signerCertificate = p_signerCertificate;
    }

    /**
     * The certificate must be non-null here, since its public key is read before delegating.
     */
    public DefaultSigner( final X509Certificate p_signerCertificate )
    {
        this( p_signerCertificate.getPublicKey(), p_signerCertificate );
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals( final Object p_obj )
    {
        if ( p_obj == this )
        {
            return true;
        }
        if ( !(p_obj instanceof DefaultSigner) )
        {
            return false;
        }
        
        final DefaultSigner other = (DefaultSigner)p_obj;
        // A null certificate only matches another signer whose certificate is also null.
        boolean ret = (m_signerCertificate == null) ? m_signerCertificate == other.m_signerCertificate :
            m_signerCertificate.equals( other.m_signerCertificate );
        // Signers are equal only when both the certificate and the key match. The key is read from
        // this side without a null check.
        if ( ret && m_signerKey.equals( other.m_signerKey ) )
        {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.dorlavan.pki.signature.xml.Signer#getCertificate()
     */
    public X509Certificate getCertificate()
    {
        return m_signerCertificate;
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.dorlavan.pki.signature.xml.Signer#getDistinguishedName()
     */
    public String getDistinguishedName()
    {
        final X500Principal x500Principal = m_signerCertificate.getSubjectX500Principal();
        // X500Principal.getName returns the subject in its RFC 2253 string form.
        return x500Principal.getName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.dorlavan.pki.signature.xml.Signer#getPublicKey()
     */
    public PublicKey getPublicKey()
    {
        return m_signerKey;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Weighted sum of both hashes, with a null certificate counting as 0. For example,
        // certificate hash 3 and key hash 5 give 7*3 + 17*5 = 106. Large values wrap around in int
        // arithmetic.
        int ret = 7 * ((m_signerCertificate == null) ? 0 : m_signerCertificate.hashCode());
        ret += 17 * m_signerKey.hashCode();
        return ret;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        final StringBuilder buildy = new StringBuilder( "DefaultSigner: " );
        buildy.append( "certificate: " );
        buildy.append( m_signerCertificate );
        buildy.append( "signer public key: " );
        buildy.append( m_signerKey );
        return buildy.toString();
    }
}
