// Stand-in for the product's backend, written from the client code: admin users, support, password reset, TOTP recovery.
package kz.torvelia.stub.backend

import io.ktor.server.routing.Route

fun Route.adminUserRoutes() {
}
