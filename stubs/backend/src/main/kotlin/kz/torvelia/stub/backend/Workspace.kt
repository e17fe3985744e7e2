// Stand-in for the product's backend, written from the client code: company profile, employees, branches, departments, roles, integrations.
package kz.torvelia.stub.backend

import io.ktor.server.routing.Route

fun Route.workspaceRoutes() {
}
