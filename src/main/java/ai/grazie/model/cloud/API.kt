package ai.grazie.model.cloud

import kotlin.reflect.KClass
import kotlin.reflect.KType

public enum class HttpMethod { Get, Post }

/**
 * Implemented by the library's caller: where the API is served and for which method.
 */
public interface API {
    public val path: String
    public val httpMethod: HttpMethod
}

public interface UnitTypedApi<Response> : API

public interface TypedApi<Request : Any, Response> : API {
    public val requestType: RequestType<Request>
}

public class RequestType<Request : Any>(public val type: KType, public val kclass: KClass<Request>)
