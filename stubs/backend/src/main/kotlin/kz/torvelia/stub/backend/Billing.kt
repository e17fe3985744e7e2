// Stand-in for the product's backend, written from the client code: billing, branch accounts, rates, ledger, Kaspi.
package kz.torvelia.stub.backend

import io.ktor.server.routing.Route

fun Route.billingRoutes() {
}
