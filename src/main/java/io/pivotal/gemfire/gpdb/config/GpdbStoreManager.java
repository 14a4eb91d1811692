package io.pivotal.gemfire.gpdb.config;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.geode.cache.Region;

/**
 * Class to manage stores associated with regions.
 */
public enum GpdbStoreManager {

    INSTANCE;

    /**
     * Keys rely on the equals and hashCode of Region and Type.
     */
    private final Map<Region, Store> stores = new ConcurrentHashMap<>();
    private final Map<Type, Store> storesForType = new ConcurrentHashMap<>();

    /**
     * Get store for a region.
     * @param region the region
     * @return Store for Region, null if none.
     */
    public Store getStore(Region region) {
        return stores.get(region);
    }

    /**
     * Get store for a type.
     * @param type the type
     * @return Store for Type, null if none.
     */
    public Store getStoreForType(Type type) {
        return storesForType.get(type);
    }

    public boolean contains(Region region) {
        return region != null && stores.containsKey(region);
    }

    public Store addStore(Store store) {
        // Returns the store this one replaced for the region, or null. A store with a null type
        // cannot be found by type.
        Store existingStore = stores.put(store.getRegion(), store);
        if (store.getType() != null) {
            storesForType.put(store.getType(), store);
        }
        return existingStore;
    }

    public void removeStore(Region region) {
        // Only the region mapping is removed. getStoreForType still returns the store.
        stores.remove(region);
    }

    public Collection<Store> getAllStores() {
        // This is a live view of the map, not a copy.
        return stores.values();
    }

    /**
     * Resets the type's resolution status then re-resolve the NUC fields
     * assigned to it.
     * @param type The type to resolve NUC fields
     * @param ignoreFields The list of names of fields to ignore for inclusion of type
     * @param withDefault Whether unmapped columns are mapped automatically
     * @throws SQLException If database interaction throws an exception
     */
    public void resolveType(final Type type, final List<String> ignoreFields, boolean withDefault) throws UnmappedFieldException, SQLException {
        // Only TypePdx is supported. Any other Type throws ClassCastException.
        TypePdx typePdx = (TypePdx) type;
        // Resolution is reset first so resolveNUC starts again from scratch.
        typePdx.resetResolution();
        typePdx.resolveNUC(ignoreFields, withDefault);
    }

    public void reinitializePdx(Type type) {
        TypePdx typePdx = (TypePdx) type;
        typePdx.initPdxFromFields();
    }
}
