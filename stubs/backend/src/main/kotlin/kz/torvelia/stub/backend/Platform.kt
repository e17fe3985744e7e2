// Stand-in for the product's backend, written from the client code: health, readiness, metrics, app-update policy, client errors.
package kz.torvelia.stub.backend

import io.ktor.server.routing.Route

fun Route.platformRoutes() {
}
