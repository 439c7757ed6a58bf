package net.dorlavan.pki.provider;

/**
 * Factory for creating new cryptographic service provider builder instances.
 */
public final class ProviderBuilderFactory {
   /**
    * Creates and return a new provider builder for the <code>ProviderProfile</code>
    * specified.
    *
    * @param p_profile profile of the builder being returned
    *
    * @return a new provider builder for the <code>p_profile</code>
    *
    * @throws NullPointerException if the <code>p_profile</code> is <code>null</code>
    */
   public static ProviderBuilder newProviderBuilder(ProviderProfile p_profile) {
      // Returns the profile's own delegate. For a profile that holds a single builder, repeated
      // calls hand out that same builder and its settings.
      return p_profile.delegate();
   }

   /**
    * Hidden constructor.
    */
   private ProviderBuilderFactory() {
   }
}
