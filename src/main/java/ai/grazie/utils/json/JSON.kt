/*
 * Wraps a kotlinx Json to encode values as strings; the companion uses default Json settings.
 */
package ai.grazie.utils.json

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

public open class JSON(private val json: Json) {
    public fun <T> string(serializer: SerializationStrategy<T>, value: T): String = json.encodeToString(serializer, value)

    public companion object Default : JSON(Json)
}
