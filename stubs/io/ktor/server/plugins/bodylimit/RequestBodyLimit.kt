// Stand-in for Ktor's request body limit plugin (ktor-server-body-limit), which the registry here does
// not serve: a route-scoped plugin that answers 413 Payload Too Large, before the handler runs, to a
// request whose declared Content-Length is larger than the limit.
package io.ktor.server.plugins.bodylimit

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.plugins.PayloadTooLargeException
import io.ktor.server.request.contentLength

public class RequestBodyLimitConfig {
    internal var limit: (ApplicationCall) -> Long = { Long.MAX_VALUE }

    public fun bodyLimit(limit: (ApplicationCall) -> Long) {
        this.limit = limit
    }
}

public val RequestBodyLimit = createRouteScopedPlugin("RequestBodyLimit", ::RequestBodyLimitConfig) {
    val limit = pluginConfig.limit
    onCall { call ->
        val max = limit(call)
        if ((call.request.contentLength() ?: 0) > max) throw PayloadTooLargeException(max)
    }
}
