// Stand-in for the product's backend, written from the client code: admin organizations.
package kz.torvelia.stub.backend

import io.ktor.server.routing.Route

fun Route.adminOrganizationRoutes() {
}
