package ai.grazie.cloud

import io.ktor.http.Parameters
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.util.getOrFail
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.elementNames
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.modules.SerializersModule

/**
 * Decodes a class from query parameters, one per property. A required parameter that is absent or
 * malformed throws a BadRequestException, which Ktor answers with 400.
 */
@OptIn(ExperimentalSerializationApi::class)
public class ParametersDecoder(
    override val serializersModule: SerializersModule,
    private val parameters: Parameters,
    private val elementNames: List<String>,
) : AbstractDecoder() {
    private var index = -1

    override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder =
        ParametersDecoder(serializersModule, parameters, descriptor.elementNames.toList())

    // An absent parameter keeps the property's default; without one it reads as null or fails.
    override fun decodeElementIndex(descriptor: SerialDescriptor): Int {
        while (++index < elementNames.size) {
            if (elementNames[index] in parameters || !descriptor.isElementOptional(index)) return index
        }
        return CompositeDecoder.DECODE_DONE
    }

    override fun decodeNotNullMark(): Boolean = elementNames[index] in parameters

    private inline fun <reified R : Any> value(): R = parameters.getOrFail<R>(elementNames[index])

    override fun decodeString(): String = value()
    override fun decodeInt(): Int = value()
    override fun decodeLong(): Long = value()
    override fun decodeDouble(): Double = value()
    override fun decodeBoolean(): Boolean = value()
    override fun decodeEnum(enumDescriptor: SerialDescriptor): Int = enumDescriptor.getElementIndex(value())
        .also { if (it < 0) throw BadRequestException("Unknown value of ${elementNames[index]}") }
}
