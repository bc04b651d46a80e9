/*
 * Stores an API class's @Deprecated message in its route's attributes and reads it back, with an
 * empty map for routes that have none.
 */
package ai.grazie.cloud.annotations

import ai.grazie.model.cloud.API
import ai.grazie.model.cloud.annotations.AnnotationInfo
import io.ktor.server.routing.Route
import io.ktor.util.AttributeKey

private val deprecationKey = AttributeKey<Map<String, List<AnnotationInfo>>>("deprecation")

// Keeps the API class's @Deprecated on the route, as annotation simple name to infos.
public fun collectAnnotations(api: API, route: Route) {
    // Without the annotation nothing is stored, so getDeprecationInfo returns an empty map.
    val deprecated = api.javaClass.getAnnotation(Deprecated::class.java) ?: return
    route.attributes.put(deprecationKey, mapOf(Deprecated::class.java.simpleName to listOf(AnnotationInfo(deprecated.message))))
}

public fun getDeprecationInfo(route: Route): Map<String, List<AnnotationInfo>> =
    route.attributes.getOrNull(deprecationKey).orEmpty()
