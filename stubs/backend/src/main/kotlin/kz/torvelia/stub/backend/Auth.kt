// Stand-in for the product's backend, written from the client code: sign-in, registration, recovery, session and profile.
package kz.torvelia.stub.backend

import io.ktor.server.routing.Route

fun Route.authRoutes() {
}
