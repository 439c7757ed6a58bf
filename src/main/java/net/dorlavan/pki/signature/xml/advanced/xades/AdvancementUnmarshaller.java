package net.dorlavan.pki.signature.xml.advanced.xades;

import net.dorlavan.pki.signature.xml.UnmarshallerContext;
import net.dorlavan.pki.signature.xml.advanced.Property;

import org.w3c.dom.Node;

/**
 * Implementation of this interface gives each unmarshaller following features: 1.) Check for its fitting Node 2.)
 * Production of a property from that node
 * <p/>
 * Each unmarshaller has his own implementation that it used by {@link SignatureUnmarshaller} to unmarshall specified
 * signature property elements.
 * 
 */
public interface AdvancementUnmarshaller {

    /**
     * Tells if given node it in some way supported by this unmarshaller.
     * 
     * @param p_node node to test
     * 
     * @return true if this unmarshaller supports given node, false otherwise
     */
    boolean supports(Node p_node);

    /**
     * Unmarshals given node into a property.
     * 
     * @param p_context input context for unmarshalling
     * @param p_node provided node for unmarshalling
     * @return property
     */
    Property unmarshal(UnmarshallerContext p_context, Node p_node);

}
