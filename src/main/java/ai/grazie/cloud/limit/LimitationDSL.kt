/*
 * Collects rate limiters for one route and lets a request through only when each limiter grants a
 * slot, otherwise answers 429.
 */
package ai.grazie.cloud.limit

import ai.grazie.cloud.routing.builder.Pipeline
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.ratelimit.RateLimiter
import io.ktor.server.response.respond
import kotlin.time.Duration

public class LimitationDSL<Value> {
    private val limiters = mutableListOf<RateLimiter>()

    // Allows `limit` requests a `period` on this route.
    public fun rate(limit: Int, period: Duration) {
        limiters += RateLimiter.default(limit, period)
    }

    public suspend fun check(pipeline: Pipeline<Value>, value: Value): Boolean {
        // all stops at the first limiter that refuses, so later ones keep their slots; with no
        // limiters every request passes.
        if (limiters.all { it.tryConsume() is RateLimiter.State.Available }) return true
        pipeline.call.respond(HttpStatusCode.TooManyRequests)
        return false
    }
}
