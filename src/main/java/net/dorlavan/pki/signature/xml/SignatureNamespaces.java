package net.dorlavan.pki.signature.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public enum SignatureNamespaces
{
    /**
     * XML Signature namespace
     */
    XML_DSIG( "http://www.w3.org/2000/09/xmldsig#", "ds" ),
    /**
     * XAdES type. Not really a namespace, but close enough.
     */
    XADES_TYPE( "http://uri.etsi.org/01903#", null ),
    /**
     * XAdES namespace
     */
    XADES_1_3_2( "http://uri.etsi.org/01903/v1.3.2#", "xades" );

    private final String m_uri;
    private final String m_prefix;

    private SignatureNamespaces( String p_uri, String p_prefix )
    {
        this.m_uri = p_uri;
        this.m_prefix = p_prefix;
    }

    /**
     * Declare this namespace on the given element.
     *
     * @param p_element
     */
    public void declareOn( final Element p_element )
    {
        p_element.setAttributeNS( "http://www.w3.org/2000/xmlns/", "xmlns:" + m_prefix, m_uri );
    }

    /**
     * Produces the element owned by the given document with this namespace.
     *
     * @param p_doc
     * @param p_name
     * @return the new element
     */
    public Element element( final Document p_doc, final String p_name )
    {
        final String qualifiedName = qualifiedName( p_name );
        return p_doc.createElementNS( this.m_uri, qualifiedName );
    }

    /**
     * @param p_node
     * @return true if the node uses this namespace
     */
    public boolean nodeBelongsToNamespace( final Node p_node )
    {
        // Null for nodes created without a namespace, for example by DOM Level 1 createElement.
        // Equals then returns false.
        String namespaceURI = p_node.getNamespaceURI();
        return this.m_uri.equals( namespaceURI );
    }

    /**
     * @return the prefix
     */
    public String prefix()
    {
        return m_prefix;
    }

    /**
     * @param p_name
     * @return p_name prefixed with this namespace
     */
    public String qualifiedName( final String p_name )
    {
        // String.valueOf turns a null prefix into "null". XML_DSIG.qualifiedName("Object") gives
        // "ds:Object", while XADES_TYPE, having no prefix, gives "null:Object".
        return new StringBuilder( String.valueOf( m_prefix ) ).append( ":" ).append( p_name ).toString();
    }

    /**
     * @param p_name
     * @return p_name in this namespace
     */
    public String type( final String p_name )
    {
        return new StringBuilder( String.valueOf( this.m_uri ) ).append( p_name ).toString();
    }

    /**
     * @return the namespace URI
     */
    public String uri()
    {
        return m_uri;
    }

}
