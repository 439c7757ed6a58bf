/*
 * SignatureBuilder variant that extends an existing XmlDsigSignature instead of making a new one.
 * Context queries such as identifiers, objects and the owner document are answered from the
 * wrapped signature. addObject writes new content straight into that signature's DOM. build runs
 * the inherited advanceSignature step and returns a creator that hands back the same signature
 * instance on every create call.
 */
package net.dorlavan.pki.signature.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * {@code SignatureBuilder} which works on an existing signature instead of
 * creating a new one.
 *
 */
class UnsignedXmlSignatureBuilder extends XmlSignatureBuilder
{
    
    private static final String CLASS_NAME = UnsignedXmlSignatureBuilder.class.getName();
    private static final Logger LOG = Logger.getLogger( CLASS_NAME );
    
    private final XmlDsigSignature m_signature;

    UnsignedXmlSignatureBuilder( final Signature p_signature )
    {
        // No signing key is passed to the parent builder.
        super( null );
        LOG.entering( CLASS_NAME, "<init>", p_signature );
        // Anything other than an XmlDsigSignature is rejected, because later methods need its
        // implementation() XMLSignature.
        if ( !(p_signature instanceof XmlDsigSignature) ) {
            throw new IllegalArgumentException( "only XmlDsigSignature signatures are supported" );
        }
        m_signature = (XmlDsigSignature)p_signature;
        LOG.exiting( CLASS_NAME, "<init>" );
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * net.dorlavan.pki.signature.xml.XmlSignatureBuilder#addObject(org.w3c.dom.
     * Element)
     */
    @Override
    public SignatureBuilder addObject( final Element p_object )
    {
        LOG.entering( CLASS_NAME, "addObject", p_object );
        final Element signatureElement = (Element)m_signature.getSignature();
        // getElementsByTagNameNS searches all descendants in document order, so a nested ds:Object
        // counts too.
        final NodeList objects = signatureElement.getElementsByTagNameNS( SignatureNamespaces.XML_DSIG.uri(), "Object" );
        final Element object;
        // With no ds:Object present, a new one is created in the signature's own document and
        // appended as the last child. Otherwise the first one found is reused, so repeated calls
        // all add into that same Object.
        if ( objects.getLength() == 0 )
        {
            final Document doc = signatureElement.getOwnerDocument();
            object = SignatureNamespaces.XML_DSIG.element( doc, "Object" );
            signatureElement.appendChild( object );
        }
        else
        {
            object = (Element)objects.item( 0 );
        }
        object.appendChild( p_object );
        LOG.exiting( CLASS_NAME, "addObject" );
        return this;
    }

    /* (non-Javadoc)
     * @see net.dorlavan.pki.signature.xml.XmlSignatureBuilder#build()
     */
    @Override
    public SignatureCreator build()
    {
        LOG.entering( CLASS_NAME, "build" );
        // advanceSignature, inherited from XmlSignatureBuilder, runs here at build time rather
        // than when create is called.
        advanceSignature();
        final SignatureCreator ret = new SignatureCreator() {

            public Signature create() {
                // No work happens at create time; every call returns the one wrapped signature.
                return m_signature;
            }
            
        };
        LOG.exiting( CLASS_NAME, "build", ret );
        return ret;
    }

    /* (non-Javadoc)
     * @see net.dorlavan.pki.signature.xml.XmlSignatureBuilder#getObjects()
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public Element[] getObjects()
    {
        LOG.entering( CLASS_NAME, "getObjects" );
        final XMLSignature implementation = m_signature.implementation();
        // Objects are read from the parsed XMLSignature returned by implementation(), not found by
        // searching the DOM. The javax.xml.crypto API gives a raw List here, hence the unchecked
        // suppression.
        final List<XMLObject> objects = implementation.getObjects();
        final List<Element> ret = new ArrayList<Element>();
        for (XMLObject object : objects)
        {
            final List<?> content = object.getContent();
            for ( Object obj : content )
            {
                // Only DOMStructure content that holds an element is collected; text, comments and
                // other content types are skipped.
                if ( obj instanceof DOMStructure && ( (DOMStructure)obj ).getNode() instanceof Element )
                {
                    final DOMStructure domStructure = (DOMStructure)obj;
                    final Element element = (Element)domStructure.getNode();
                    ret.add( element );
                }
            }
        }
        LOG.exiting( CLASS_NAME, "getObjects", ret );
        // Elements keep their order across objects and within each object's content. The result is
        // an empty array when nothing matches.
        return ret.toArray( new Element[ ret.size() ] );
    }

    /* (non-Javadoc)
     * @see net.dorlavan.pki.signature.xml.XmlSignatureBuilder#getSignatureIdentifier()
     */
    @Override
    public String getSignatureIdentifier()
    {
        LOG.entering( CLASS_NAME, "getSignatureIdentifier" );
        // Answers with the existing signature's own Id rather than a value set on this builder.
        final String ret = m_signature.getSignatureId();
        LOG.exiting( CLASS_NAME, "getSignatureIdentifier", ret );
        return ret;
    }

    /* (non-Javadoc)
     * @see net.dorlavan.pki.signature.xml.XmlSignatureBuilder#getSignatureValueIdentifier()
     */
    @Override
    public String getSignatureValueIdentifier()
    {
        LOG.entering( CLASS_NAME, "getSignatureValueIdentifier" );
        final String ret = m_signature.getSignatureValueIdentifier();
        LOG.exiting( CLASS_NAME, "getSignatureValueIdentifier", ret );
        return ret;
    }

    /* (non-Javadoc)
     * @see net.dorlavan.pki.signature.xml.XmlSignatureBuilder#getSignatureDocument()
     */
    @Override
    public Document getSignatureDocument()
    {
        LOG.entering( CLASS_NAME, "getSignatureDocument" );
        final Node signatureNode = m_signature.getSignature();
        // The owner document of the signature node, which is also the document addObject creates
        // new Object elements in.
        final Document ret = signatureNode.getOwnerDocument();
        LOG.exiting( CLASS_NAME, "getSignatureDocument", ret );
        return ret;
    }
}
