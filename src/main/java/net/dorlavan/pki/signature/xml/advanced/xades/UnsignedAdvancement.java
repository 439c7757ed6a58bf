/*
 * Package-private marker, declaring no methods, extended by both public unsigned advancement
 * interfaces.
 */
package net.dorlavan.pki.signature.xml.advanced.xades;

interface UnsignedAdvancement extends Advancement {
}
