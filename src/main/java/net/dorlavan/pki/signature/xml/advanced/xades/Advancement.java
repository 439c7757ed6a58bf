package net.dorlavan.pki.signature.xml.advanced.xades;

import net.dorlavan.pki.signature.xml.SignatureContext;

/**
 * Abstract advancement. Every advancement:
 * 
 * <ol>
 * <li>has order inside signature via {@link #order()} method</li>
 * <li>can advance signature via {@link #advance(AdvancedSignatureContext, SignatureContext)}.</li>
 * </ol>
 * 
 */
interface Advancement extends Ordered {

    /**
     * Advances signature by using signature builder to create signature property objects and add them to signature.
     *
     * @param p_context internal context object that has all needed parts of all new objects that will be added to
     * signature
     * @param p_signatureContext context for retrieving properties
     */
    void advance(AdvancedSignatureContext p_context, SignatureContext p_signatureContext);
}
