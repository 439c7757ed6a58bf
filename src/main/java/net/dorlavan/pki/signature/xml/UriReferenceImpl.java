/*
 * Immutable URIReference around a java.net.URI that must not be null. getURI gives the URI's
 * string form, and getType always returns null. Equality works against any URIReference by
 * comparing these URI strings.
 */
package net.dorlavan.pki.signature.xml;

import java.io.Serializable;
import java.net.URI;

import javax.xml.crypto.URIReference;

/**
 * URIReference implementation.
 *
 */
public final class UriReferenceImpl implements URIReference, Serializable
{
    private final URI m_uri;

    /**
     * @param p_uri
     */
    public UriReferenceImpl( final URI p_uri )
    {
        if ( p_uri == null )
        {
            throw new IllegalArgumentException( "uri argument is required" );
        }
        this.m_uri = p_uri;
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
        // Any URIReference implementation can be equal to this one, not only this class.
        if ( !(p_obj instanceof URIReference) )
        {
            return false;
        }
        
        final URIReference other = (URIReference)p_obj;
        // this.getURI() is never null, so an other whose getURI returns null just compares false.
        return this.getURI().equals( other.getURI() );
    }
    
    /*
     * Always returns null.
     * 
     * @see javax.xml.crypto.URIReference#getType()
     */
    public String getType()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.xml.crypto.URIReference#getURI()
     */
    public String getURI()
    {
        // For a URI built from the string "#obj1", this returns "#obj1".
        return this.m_uri.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Hash is the URI's own hash scaled by 17, wrapping around on int overflow.
        return 17 * this.m_uri.hashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        final StringBuilder buildy = new StringBuilder( "UriReferenceImpl referencing: '" );
        buildy.append( m_uri );
        buildy.append( "'" );
        return buildy.toString();
    }
}
