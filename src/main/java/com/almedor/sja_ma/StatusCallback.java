package com.almedor.sja_ma;

/**
 * Told by an AudioCacheMap each time the status of one of its records changes.
 */
public interface StatusCallback {
    void setStatus(String key, CacheItem.Status status);
}
