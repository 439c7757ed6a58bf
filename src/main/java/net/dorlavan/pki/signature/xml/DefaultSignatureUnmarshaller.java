/*
 * Turns a DOM XML Signature element into a Signature. The constructor checks the node and its DOM
 * support. Unmarshal then runs in a fixed order: it validates the node (by default against the
 * bundled XML-DSig schema) and parses it into a javax.xml.crypto XMLSignature. It then wraps that
 * with the node and URI dereferencer into a DefaultSignature, and last hands it to an optional
 * advanced profile. During that last step this object acts as the UnmarshallerContext, so the
 * profile can read the parsed XMLSignature and add properties. The with-methods return this for
 * chaining and only matter when called before unmarshal.
 */
package net.dorlavan.pki.signature.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;

import net.dorlavan.pki.signature.xml.advanced.AdvancedSignatureProfile;
import net.dorlavan.pki.signature.xml.advanced.Property;
import net.dorlavan.pki.signature.xml.util.UrlUriDereferencer;
import net.dorlavan.pki.util.ClassUtils;
import net.dorlavan.pki.util.LocalResourceResolver;
import net.dorlavan.pki.util.XmlSchemaValidator;
import net.dorlavan.pki.util.XmlValidator;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class DefaultSignatureUnmarshaller extends AbstractSignatureBase implements SignatureUnmarshaller, UnmarshallerContext
{
    private static final String PARSE_SIGNATURE_METHOD_NAME = "parseSignature";
    private static final String INIT_METHOD_NAME = "<init>";
    
    private static final String CLASS_NAME = DefaultSignatureUnmarshaller.class.getName();
    private static final Logger LOG = Logger.getLogger( CLASS_NAME );
    
    /**
     * Obtained once, when the class is initialised, and passed to the shared default validator on
     * the next line.
     */
    private static final InputStream XML_DSIG_SCHEMA_RESOURCE = ClassUtils.classpathResource( "/net/dorlavan/pki/signature/xml/xmldsig-core-schema.xsd" );
    /**
     * One validator instance serves every unmarshaller that is not given its own through
     * withXmlValidator.
     */
    private static final XmlValidator DEFAULT_XML_VALIDATOR = new XmlSchemaValidator( new LocalResourceResolver(), XML_DSIG_SCHEMA_RESOURCE );
    private static final URIDereferencer DEFAULT_URI_DEREFERENCER = new UrlUriDereferencer();
    
    private final Node m_signatureNode;
    
    private XmlValidator m_xmlValidator = DEFAULT_XML_VALIDATOR;
    /**
     * Stays null unless withAdvancedProfile is called, and null skips the profile step in
     * unmarshal.
     */
    private AdvancedSignatureProfile m_advancedProfile;
    private URIDereferencer m_uriDereferencer = DEFAULT_URI_DEREFERENCER;
    
    /**
     * Both this and m_signature stay null until unmarshal runs, so the context getters return null
     * before then. A second unmarshal call replaces both.
     */
    private XMLSignature m_xmlSignature;
    private DefaultSignature m_signature;
    
    public DefaultSignatureUnmarshaller( final Node p_signatureNode )
    {
        LOG.entering( CLASS_NAME, INIT_METHOD_NAME, p_signatureNode );
        
        // Check signature node
        if ( p_signatureNode == null )
        {
            final IllegalArgumentException illegalArgumentException = new IllegalArgumentException( "signatureNode is required (given null)" );
            LOG.throwing( CLASS_NAME, INIT_METHOD_NAME, illegalArgumentException );
            throw illegalArgumentException;
        }
        // Null was rejected first so isSupported is never called on a null node. Both the Core and
        // Traversal 2.0 features are required, and each failure logs a warning and throws
        // IllegalArgumentException, so no unmarshaller exists for an unsuitable node.
        if ( !p_signatureNode.isSupported( "Core", "2.0" ) )
        {
            final IllegalArgumentException illegalArgumentException = new IllegalArgumentException( "this implementation requires DOM 2.0 or newer, and given node does not support it" );
            LOG.warning( "DOM implementation of the given signature node does not support DOM 2.0 API" );
            LOG.throwing( CLASS_NAME, INIT_METHOD_NAME, illegalArgumentException );
            throw illegalArgumentException;
        }
        if ( !p_signatureNode.isSupported( "Traversal", "2.0" ) )
        {
            final IllegalArgumentException illegalArgumentException = new IllegalArgumentException( "this implementation requires Traversal 2.0 or newer, and given node does not support it" );
            LOG.warning( "DOM implementation of the given signature node does not support DOM Traversal 2.0 API" );
            LOG.throwing( CLASS_NAME, INIT_METHOD_NAME, illegalArgumentException );
            throw illegalArgumentException;
        }
        m_signatureNode = p_signatureNode;
        
        LOG.exiting( CLASS_NAME, INIT_METHOD_NAME );
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.dorlavan.pki.signature.xml.UnmarshallerContext#addSignatureProperty(
     * net.dorlavan.pki.signature.xml.advanced.Property)
     */
    public void addSignatureProperty( final Property p_property )
    {
        LOG.entering( CLASS_NAME, "addSignatureProperty", p_property );
        // m_signature is only set inside unmarshal, just before the profile runs, so this is meant
        // for calls the profile makes during unmarshal. The property lands on the signature being
        // built.
        m_signature.addProperty( p_property );
        LOG.exiting( CLASS_NAME, "addSignatureProperty" );
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see net.dorlavan.pki.signature.xml.UnmarshallerContext#getSignature()
     */
    public Signature getSignature()
    {
        LOG.entering( CLASS_NAME, "getSignature" );
        LOG.exiting( CLASS_NAME, "getSignature", m_signature );
        return m_signature;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * net.dorlavan.pki.signature.xml.UnmarshallerContext#getSignatureImplementation
     * ()
     */
    public XMLSignature getSignatureImplementation()
    {
        LOG.entering( CLASS_NAME, "getSignatureImplementation" );
        LOG.exiting( CLASS_NAME, "getSignatureImplementation", m_xmlSignature );
        return m_xmlSignature;
    }

    /*
     * (non-Javadoc)
     * 
     * @see net.dorlavan.pki.signature.xml.UnmarshallerContext#getUriDereferencer()
     */
    public URIDereferencer getUriDereferencer()
    {
        LOG.entering( CLASS_NAME, "getUriDereferencer" );
        LOG.exiting( CLASS_NAME, "getUriDereferencer", m_uriDereferencer );
        return m_uriDereferencer;
    }

    protected XMLSignature parseSignature()
    {
        LOG.entering( CLASS_NAME, PARSE_SIGNATURE_METHOD_NAME );
        XMLSignature ret = null;
        
        // The node is wrapped as a DOMStructure, the form the XMLSignatureFactory unmarshals from.
        // The factory itself comes from AbstractSignatureBase.
        final XMLStructure signature = new DOMStructure( m_signatureNode );
        try
        {
            final XMLSignatureFactory signatureFactory = signatureFactory();
            ret = signatureFactory.unmarshalXMLSignature( signature );
        }
        catch( MarshalException p_ex )
        {
            // The checked MarshalException is logged and rethrown as the unchecked
            // SignatureException with the original as its cause.
            LOG.log( Level.WARNING, "unable to unmarshal given signature element", p_ex );
            final SignatureException signatureException = new SignatureException( p_ex );
            LOG.throwing( CLASS_NAME, PARSE_SIGNATURE_METHOD_NAME, signatureException );
            throw signatureException;
        }
        
        LOG.exiting( CLASS_NAME, PARSE_SIGNATURE_METHOD_NAME, ret );
        return ret;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see net.dorlavan.pki.signature.xml.SignatureUnmarshaller#unmarshal()
     */
    public Signature unmarshal()
    {
        LOG.entering( CLASS_NAME, "unmarshal" );
        
        // Validation comes first, so a node that fails it never reaches the parser. A failure
        // throws before m_xmlSignature and m_signature are touched, leaving them as they were.
        validateNode();
        
        m_xmlSignature = parseSignature();
        
        // The signature must exist before the profile runs, because addSignatureProperty writes
        // into m_signature.
        m_signature = new DefaultSignature( m_signatureNode, m_xmlSignature, m_uriDereferencer );
        if ( m_advancedProfile != null )
        {
            // This object is passed as both arguments. Through it the profile reaches
            // getSignatureImplementation, getUriDereferencer and addSignatureProperty for this
            // same signature.
            m_advancedProfile.unmarshal( this, this );
        }
        
        LOG.exiting( CLASS_NAME, "unmarshal", m_signature );
        return m_signature;
    }
    
    protected void validateNode()
    {
        LOG.entering( CLASS_NAME, "validateNode" );
        try
        {
            // A SAXException (invalid or malformed XML) and an IOException from the validator are
            // both turned into SignatureException below, so unmarshal callers only see that one
            // unchecked type.
            m_xmlValidator.validate( m_signatureNode );
        }
        catch( final SAXException p_ex )
        {
            LOG.log( Level.WARNING, "given signature node is not valid or well formed XML", p_ex );
            final SignatureException signatureException = new SignatureException( p_ex );
            LOG.throwing( CLASS_NAME, "validateNode", signatureException );
            throw signatureException;
        }
        catch( final IOException p_ex )
        {
            LOG.log( Level.WARNING, "IO error while trying to validate given signature node", p_ex );
            final SignatureException signatureException = new SignatureException( p_ex );
            LOG.throwing( CLASS_NAME, "validateNode", signatureException );
            throw signatureException;
        }
        LOG.exiting( CLASS_NAME, "validateNode" );
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see
     * net.dorlavan.pki.signature.xml.SignatureUnmarshaller#withAdvancedProfile(
     * net.dorlavan.pki.signature.xml.advanced.AdvancedSignatureProfile)
     */
    public SignatureUnmarshaller withAdvancedProfile( final AdvancedSignatureProfile p_profile )
    {
        LOG.entering( CLASS_NAME, "withAdvancedProfile", p_profile );
        // Replaces any earlier profile; passing null turns the profile step off again.
        m_advancedProfile = p_profile;
        LOG.exiting( CLASS_NAME, "withAdvancedProfile" );
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.dorlavan.pki.signature.xml.SignatureUnmarshaller#withUriDereferencer(
     * javax.xml.crypto.URIDereferencer)
     */
    public SignatureUnmarshaller withUriDereferencer( final URIDereferencer p_dereferencer )
    {
        LOG.entering( CLASS_NAME, "withUriDereferencer", p_dereferencer );
        // Stored as given, replacing the default UrlUriDereferencer. It is not used here, but
        // handed out through getUriDereferencer and to the signature for its validation.
        m_uriDereferencer = p_dereferencer;
        LOG.exiting( CLASS_NAME, "withUriDereferencer" );
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * net.dorlavan.pki.signature.xml.SignatureUnmarshaller#withXmlValidator(net
     * .dorlavan.pki.util.XmlValidator)
     */
    public SignatureUnmarshaller withXmlValidator( final XmlValidator p_xmlValidator )
    {
        LOG.entering( CLASS_NAME, "withXmlValidator", p_xmlValidator );
        // Replaces the validator for this instance only; the shared schema validator stays the
        // default for others.
        m_xmlValidator = p_xmlValidator;
        LOG.exiting( CLASS_NAME, "withXmlValidator" );
        return this;
    }
}
