package net.dorlavan.pki.provider;

import java.security.Provider;

/**
 * Builder interface for providers.
 */
public interface ProviderBuilder {
   /**
    * Set the newly created cryptographic provider to the top of the list
    * of cryptographic providers, even before the native platform provider.
    *
    * @return a reference to this object where the <code>topPriority</code> aspect is built on
    */
   ProviderBuilder topPriority();

   /**
    * Specifies the name of the provider to be built.
    *
    * @param p_providerName name of the provider being built
    *
    * @return a reference to this object where the <code>name</code> aspect is built on
    */
   ProviderBuilder withName(String p_providerName);

   /**
    * Build method. Returns an instance of the provider, possibly adding it to the list
    * of cryptographic service providers for the runtime execution environment.
    *
    * @return <code>Provider</code> instance, can be added to the list of
    *    cryptographic service providers, see <code>java.security.Security</code>
    */
   Provider build();
}
