/*
 * Package-private marker, declaring no methods, extended by both public signed advancement
 * interfaces.
 */
package net.dorlavan.pki.signature.xml.advanced.xades;

interface SignedAdvancement extends Advancement {
}
