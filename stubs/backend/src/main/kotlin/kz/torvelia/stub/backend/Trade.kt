// Stand-in for the product's backend, written from the client code: products, warehouses, stock, counterparties, payments, movement documents.
package kz.torvelia.stub.backend

import io.ktor.server.routing.Route

fun Route.tradeRoutes() {
}
