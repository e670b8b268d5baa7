package com.almedor.sja_ma;

/**
 * What a holder of the current cache map offers to those that change its records.
 */
public interface StatusListener {
    void setStatus(String uri, CacheItem.Status status);

    void setProgress(String uri, int progress);

    void setCacheFlag(String uri, boolean isExplicit);
}
