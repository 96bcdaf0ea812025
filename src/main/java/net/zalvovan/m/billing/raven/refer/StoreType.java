package net.zalvovan.m.billing.raven.refer;

/**
 * The stores that IAP can drive, named as Unity passes them to createIAP.
 */
public enum StoreType {
    GOOGLEPLAY;

    /**
     * The store for a name, whatever its case; null for a name no store has.
     */
    public static StoreType getType(String storeType) {
        for (StoreType type : values()) {
            if (type.name().equalsIgnoreCase(storeType)) return type;
        }
        return null;
    }
}
