// A small working replacement for the com.doordeck.token library, which no registry serves,
// written from this project's calls alone.
package com.doordeck.token

import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.Expiry
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentMap

/**
 * The JWT IDs already seen, each kept until its token expires.
 */
interface JtiCache {
    /**
     * Records jti until expiresAt, and answers whether it was new.
     */
    fun markUsed(jti: String, expiresAt: Instant): Boolean
}

/**
 * A local cache whose entries expire with their tokens.
 */
class JtiCacheImpl_Caffeine : JtiCache {
    private val cache = Caffeine.newBuilder()
        .expireAfter(Expiry.creating<String, Instant> { _, expiresAt -> Duration.between(Instant.now(), expiresAt) })
        .build<String, Instant>()

    override fun markUsed(jti: String, expiresAt: Instant) = cache.asMap().putIfAbsent(jti, expiresAt) == null
}

/**
 * The same over a cache that several processors share. An entry whose token has expired may be
 * taken again.
 */
class JtiCacheImpl_DistributedCache(private val cache: ConcurrentMap<String, Any>) : JtiCache {
    override fun markUsed(jti: String, expiresAt: Instant): Boolean {
        val key = "jti:$jti"
        val previous = cache.putIfAbsent(key, expiresAt) ?: return true
        return previous is Instant && previous < Instant.now() && cache.replace(key, previous, expiresAt)
    }
}
