package net.dorlavan.pki.provider;

/**
 * The interface for creating profiled provider builders.
 */
public interface ProviderProfile {

   /**
    * Returns a profiled provider builder.
    *
    * @return a profiled provider builder.
    */
   ProviderBuilder delegate();
}
