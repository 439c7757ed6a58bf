package net.dorlavan.pki.provider;

import java.security.Provider;

import net.dorlavan.pki.provider.certstore.CrlDistributionPointCertStore;

/**
 * A structural implementation for cryptographic service provider.
 * <p/>
 * This should be the only provider implementation used
 * as a single entry-point for enhancements delivered by
 * <code>ProviderBuilder</code> implementations.
 */
public final class CrozProvider extends Provider {
   /**
    * Sole constructor. Sets up <code>CertStore</code> spi implementations.
    *
    * <p>All spi registrations are of the format:
    * <p>
    * <code>Service.&lt;Algorithm&gt; = &lt;Class name&gt;</code>
    */
   public CrozProvider() {
      // Callers pick this provider by the name "CROZ", for example
      // CertStore.getInstance("CrlDistributionPoint", params, "CROZ"); the registration below maps
      // that type.
      super("CROZ", 1.0, "CROZ Provider");
      // CertStore
      put("CertStore.CrlDistributionPoint", CrlDistributionPointCertStore.class.getName());     
   }
}
