/*
 * Runs a Ktor CIO server whose routes are declared from API objects, each carrying a path and HTTP
 * method, and for typed ones the request class Greeting. The tests show typed GET routes decoding
 * the query string and POST routes decoding a JSON body. The /hello chain transforms the decoded
 * value, adds headers in steps, checks a precondition and only then handles it. The other routes
 * add a per-route body size limit, a rate limit and a deprecated API.
 */
package example

import ai.grazie.cloud.routing.builder.Pipeline
import ai.grazie.cloud.routing.get
import ai.grazie.cloud.routing.mb
import ai.grazie.cloud.routing.overrideSizeLimit
import ai.grazie.cloud.routing.post
import ai.grazie.cloud.routing.types.endpoint
import ai.grazie.model.cloud.HttpMethod
import ai.grazie.model.cloud.RequestType
import ai.grazie.model.cloud.TypedApi
import ai.grazie.model.cloud.UnitTypedApi
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.routing
import kotlinx.serialization.Serializable
import kotlin.reflect.typeOf
import kotlin.time.Duration.Companion.minutes

/**
 * Serializable so it can be decoded from the request and sent back by respond; an absent times
 * gives one greeting.
 */
@Serializable
data class Greeting(val name: String, val times: Int = 1)

/**
 * Open so objects can fix a path; carries no request value and defaults to GET.
 */
open class Plain(override val path: String, override val httpMethod: HttpMethod = HttpMethod.Get) : UnitTypedApi<String>

class Typed(override val path: String, override val httpMethod: HttpMethod) : TypedApi<Greeting, String> {
    /**
     * Every Typed route therefore decodes its request as Greeting, whatever its path or method.
     */
    override val requestType = RequestType(typeOf<Greeting>(), Greeting::class)
}

/**
 * An object, so the test can find its route by comparing the stored API with Ping.
 */
object Ping : Plain("/ping")

/**
 * The message is read by reflection when the route is built and, per the tests, comes back as a
 * Deprecated header.
 */
@Deprecated("Use /ping")
object OldPing : Plain("/old-ping")

// Added twice to /hello, it runs once.
val mark: suspend Pipeline<Greeting>.(Greeting) -> Unit = { call.response.headers.append("X-Step", "mark"); proceed(it) }

fun Application.module() {
    // JSON negotiation is needed for the POST bodies and for /echo, which responds with a Greeting
    // object.
    install(ContentNegotiation) { json() }
    routing {
        get(Ping).invoke { call.respondText("pong") }
        // endpoint takes the method from the API, here Plain's default GET.
        endpoint(OldPing).handle { call.respondText("pong") }
        get(Typed("/hello", HttpMethod.Get))
            .transformValue { it.copy(name = it.name.uppercase()) }
            .step(mark)
            .step { call.response.headers.append("X-Step", "seen ${it.name}"); proceed(it) }
            .step(mark)
            // Past 3 times it only sets 422: a stopped pipeline sends no body.
            .precondition { it.times <= 3 || false.also { call.response.status(HttpStatusCode.UnprocessableEntity) } }
            .handle { call.respondText("Hello, ${it.name}! ".repeat(it.times).trim()) }
        // The 1 MB limit applies to /echo alone; the tests show /count accepting the same body.
        post(Typed("/echo", HttpMethod.Post)).apply { overrideSizeLimit(1.mb) }.handle { call.respond(it) }
        // One limiter serves the whole route, so the third request within a minute gets 429 from
        // any caller.
        endpoint(Typed("/count", HttpMethod.Post)).limit { rate(2, 1.minutes) }.handle { call.respondText("counted ${it.name}") }
    }
}

fun main() {
    embeddedServer(CIO, port = System.getenv("PORT")?.toInt() ?: 8080, host = "127.0.0.1", module = Application::module)
        .start(wait = true)
}
