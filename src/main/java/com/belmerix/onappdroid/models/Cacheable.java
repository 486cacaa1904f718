package com.belmerix.onappdroid.models;

/**
 * Marks a model that CacheManager may hold.
 */
public interface Cacheable {
}
