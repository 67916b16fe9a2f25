/*
 * Holds an advertising identifier and a limited flag, both fixed when the object is built.
 */
package com.transsion.crash;

public final class AdIdInfo {
    private final String id;
    private final boolean limited;

    /**
     * Package-private, so only code in this package can create instances.
     */
    AdIdInfo(String id, boolean isLimited) {
        this.id = id;
        this.limited = isLimited;
    }

    public String getId() {
        return this.id;
    }

    public boolean isLimited() {
        return this.limited;
    }
}
