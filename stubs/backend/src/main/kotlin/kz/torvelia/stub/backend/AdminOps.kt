// Stand-in for the product's backend, written from the client code: admin jobs, alerts, audit log, releases, demo data.
package kz.torvelia.stub.backend

import io.ktor.server.routing.Route

fun Route.adminOpsRoutes() {
}
