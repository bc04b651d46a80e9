/*
 * Runs the example module inside Ktor's test application and checks the routing builder over HTTP:
 * method matching, query and JSON decoding, step order, preconditions, rate and size limits, and
 * the deprecation header. Each test starts from jobs, which installs module first. Some tests then
 * add their own routes in a further application block.
 */
package ai.grazie.cloud

import ai.grazie.cloud.exceptions.SSERespondWarningException
import ai.grazie.cloud.routing.builder.apiAttribute
import ai.grazie.cloud.routing.builder.limitsKey
import ai.grazie.cloud.routing.mb
import ai.grazie.cloud.routing.types.endpoint
import ai.grazie.model.cloud.HttpMethod
import example.Ping
import example.Typed
import example.module
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.application.plugin
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingRoot
import io.ktor.server.routing.getAllRoutes
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.minutes

class JobsTest {
    /**
     * Each call builds a fresh application, so rate limiter counts do not carry over from one test
     * to the next.
     */
    private fun jobs(block: suspend ApplicationTestBuilder.() -> Unit) = testApplication {
        application { module() }
        block()
    }

    /**
     * Sends only name, so the decoded Greeting gets times = 1.
     */
    private suspend fun ApplicationTestBuilder.postName(path: String, name: String = "Ann") =
        client.post(path) { contentType(ContentType.Application.Json); setBody("""{"name":"$name"}""") }

    @Test
    fun exceptionKeepsItsOwnMessageAndCause() {
        val cause = IllegalStateException("cause")
        // A null message stays null and is not taken from the cause.
        assertNull(SSERespondWarningException(null, cause).message)
        assertSame(cause, SSERespondWarningException("own", cause).cause)
    }

    @Test
    fun unitEndpointServesItsMethodOnlyAndKeepsTheApi() = jobs {
        // single throws unless exactly one route stores Ping as its API.
        application { plugin(RoutingRoot).getAllRoutes().single { it.attributes.getOrNull(apiAttribute) == Ping } }
        assertEquals("pong", client.get("/ping").bodyAsText())
        // Only GET is registered for /ping, so POST gets 405 rather than 404.
        assertEquals(HttpStatusCode.MethodNotAllowed, client.post("/ping").status)
    }

    @Test
    fun getDecodesTheQueryAndAnswers400ForABadParameter() = jobs {
        assertEquals("Hello, ANN! Hello, ANN!", client.get("/hello?name=Ann&times=2").bodyAsText())
        // name has no default, so leaving it out fails decoding, as does times=x, which is not an
        // Int; both give 400.
        assertEquals(HttpStatusCode.BadRequest, client.get("/hello?times=2").status)
        assertEquals(HttpStatusCode.BadRequest, client.get("/hello?name=Ann&times=x").status)
    }

    @Test
    fun postReceivesTheJsonBody() = jobs {
        assertEquals("""{"name":"Ann","times":1}""", postName("/echo").bodyAsText())
    }

    @Test
    fun endpointTakesTheApisMethodAndRequestClass() = jobs {
        assertEquals("counted Ann", postName("/count").bodyAsText())
        assertEquals("pong", client.get("/old-ping").bodyAsText())
    }

    @Test
    fun stepsSeeTheTransformedValueInOrderAndOnce() = jobs {
        // Both headers show ANN in upper case, so steps see the transformed value; mark appears
        // once although it was added twice.
        assertEquals(listOf("mark", "seen ANN"), client.get("/hello?name=Ann").headers.getAll("X-Step"))
    }

    @Test
    fun falsePreconditionStopsTheHandler() = jobs {
        val stopped = client.get("/hello?name=Ann&times=4")
        assertEquals(HttpStatusCode.UnprocessableEntity, stopped.status)
        // The precondition sets 422 and the handler never runs, so the body is empty.
        assertEquals("", stopped.bodyAsText())
    }

    @Test
    fun limitAnswers429PastTheRateWithoutRunningTheHandler() = jobs {
        var handled = 0
        application {
            routing {
                val limited = endpoint(Typed("/limited", HttpMethod.Post)).limit { rate(2, 1.minutes) }
                // limit marks the route with limitsKey as soon as it is set.
                assertTrue(limited.route.attributes[limitsKey])
                limited.handle { handled++; call.respondText("ok") }
            }
        }
        // All three posts fall in the same minute, so the third is over the rate of 2.
        val statuses = List(3) { postName("/limited").status }
        assertEquals(listOf(HttpStatusCode.OK, HttpStatusCode.OK, HttpStatusCode.TooManyRequests), statuses)
        // The refused request never reached the handler, so the count is 2.
        assertEquals(2, handled)
    }

    @Test
    fun sizeLimitAnswers413OnItsRouteAlone() = jobs {
        // The body is 1,048,576 letters plus the JSON around them, so it is just over the 1 MB
        // limit on /echo.
        val big = "a".repeat(1.mb.toInt())
        assertEquals(HttpStatusCode.PayloadTooLarge, postName("/echo", big).status)
        assertEquals(HttpStatusCode.OK, postName("/count", big).status)
        // 5 × 1024 × 1024 = 5242880, so mb counts binary megabytes.
        assertEquals(5242880L, 5.mb)
    }

    @Test
    fun onlyTheDeprecatedApiGetsAnAnnotationHeader() = jobs {
        // The header value is the AnnotationInfo encoded as JSON.
        assertEquals(listOf("""{"message":"Use /ping"}"""), client.get("/old-ping").headers.getAll("Deprecated"))
        assertNull(client.get("/ping").headers["Deprecated"])
    }
}
