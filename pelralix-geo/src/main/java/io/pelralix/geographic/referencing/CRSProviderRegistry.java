package io.pelralix.geographic.referencing;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

/**
 * provides a registry which can be used to access CRSProviderInterface implementations by their name
 */
public class CRSProviderRegistry{

    /**
     * Keys are provider names lower-cased with Locale.ROOT and are filled once in the static
     * initializer. If two providers share a name, the one loaded last replaces the earlier one.
     */
    private static Map<String, CRSProviderInterface> REGISTRY;

    private static CRSProviderInterface DEFAULT_CRS_PROVIDER;

    /**
     * Null when no provider named "sis" (in any case) was loaded, and then the default provider is
     * null too.
     */
    public static final CRSProviderInterface SIS;

    /**
     * returns the specified CRSProvider implementation class
     */
    public static CRSProviderInterface fromName(final String registeredCRSProviderName) throws IllegalArgumentException {
        // Lookup is case-insensitive because the keys are stored lower-cased. Locale.ROOT keeps
        // names such as "SIS" from lower-casing differently under locales like Turkish. A null
        // name throws NullPointerException.
        String name = registeredCRSProviderName.toLowerCase(Locale.ROOT);
        if(!REGISTRY.containsKey(name)){
            StringBuilder sb = new StringBuilder("unable to locate the requested spatial reference system provider [")
                .append(registeredCRSProviderName)
                .append("]. Options Are: [");
            // The order of the listed options follows the map's iteration order, which Map.copyOf
            // does not fix.
            String options = REGISTRY.keySet()
                .stream()
                .collect(Collectors.joining(", "));
            sb.append(options).append("]");
            throw new IllegalArgumentException(sb.toString());
        }
        return REGISTRY.get(name);
    }

    /**
     * return the list of registered CRS Provider names. The names are lower case.
     * @return the list of registered CRS Provider names.
     */
    public static Collection<String> registeredNames(){
        return Collections.unmodifiableCollection(REGISTRY.keySet());
    }

    /**
     * sets the default CRS Provider.  It can only be set once.
     */
    private static void setDefaultCRSProvider(final CRSProviderInterface crsProvider){
        // Only the static initializer calls this, so it runs once. Any second call throws, even
        // with the same provider.
        if(DEFAULT_CRS_PROVIDER != null){
            throw new RuntimeException("unable to reset the default spatial coordinate reference system provider " +
                "from current default [" + DEFAULT_CRS_PROVIDER + "] to [" + crsProvider + "]");
        }
        DEFAULT_CRS_PROVIDER = crsProvider;
    }

    /**
     * returns the default CoordinateReferenceSystem provider.  There can be only one.
     *
     * @return the default CoordinateReferenceSystemProvider.
     */
    public static CRSProviderInterface getDefaultCRSProvider() {
        return DEFAULT_CRS_PROVIDER;
    }

    static {
        Map<String, CRSProviderInterface> crsProviders = new HashMap<>();
        for(CRSProviderInterface crsProvider : ServiceLoader.load(CRSProviderInterface.class,
            CRSProviderRegistry.class.getClassLoader())) crsProviders.put(crsProvider.getName().toLowerCase(Locale.ROOT),
            crsProvider);
        REGISTRY = Map.copyOf(crsProviders);
        SIS = REGISTRY.containsKey("sis") ? REGISTRY.get("sis") : null;
        setDefaultCRSProvider(SIS);
    }
}
