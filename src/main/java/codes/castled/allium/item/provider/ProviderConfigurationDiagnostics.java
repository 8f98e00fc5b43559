/*
 * Implemented by provider adapters that can inspect the provider plugin's own configuration of the
 * items Allium binds to, once the provider is READY. ProviderStartupDiagnostics logs each warning
 * returned.
 */
package codes.castled.allium.item.provider;

import java.util.List;
import java.util.Set;

public interface ProviderConfigurationDiagnostics {

    /** Warnings about the configured native ids (bare, without the provider prefix). */
    List<String> configurationWarnings(Set<String> configuredNativeItemIds)
            throws ReflectiveOperationException;
}
