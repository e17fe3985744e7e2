// Stand-in for the product's backend, written from the client code: products, warehouses, stock balances,
// counterparties, client payments, movement documents (which move stock) and customer activity.
package kz.torvelia.stub.backend

import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import kz.torvelia.auth.api.BusinessMovementDocumentDto
import kz.torvelia.auth.api.ClientPaymentDto
import kz.torvelia.auth.api.CounterpartyDto
import kz.torvelia.auth.api.CreateBusinessMovementDocumentRequest
import kz.torvelia.auth.api.CustomerActivityDto
import kz.torvelia.auth.api.ProductDto
import kz.torvelia.auth.api.StockBalanceDto
import kz.torvelia.auth.api.UpsertClientPaymentRequest
import kz.torvelia.auth.api.UpsertCounterpartyRequest
import kz.torvelia.auth.api.UpsertProductRequest
import kz.torvelia.auth.api.UpsertWarehouseRequest
import kz.torvelia.auth.api.WarehouseDto

/** Stock quantity of one product in one warehouse. */
class StockCell(var quantity: Double, var updatedAt: Long)

/** Trade data of all organizations. Read and change only under [withState]. */
object TradeStore {
    val products = LinkedHashMap<String, ProductDto>()
    val warehouses = LinkedHashMap<String, WarehouseDto>()
    val counterparties = LinkedHashMap<String, CounterpartyDto>()
    val payments = LinkedHashMap<String, ClientPaymentDto>()
    val documents = LinkedHashMap<String, BusinessMovementDocumentDto>()
    /** Keyed by warehouse id and product id. */
    val stock = LinkedHashMap<Pair<String, String>, StockCell>()
}

/** Document types that add stock to their warehouse, and those that take it away; other types move nothing. */
private val INCOMING_TYPES = setOf("IN", "INCOME", "RECEIPT", "PURCHASE", "CUSTOMER_RETURN", "RETURN_IN")
private val OUTGOING_TYPES = setOf("OUT", "SALE", "SHIPMENT", "WRITE_OFF", "SUPPLIER_RETURN", "RETURN_OUT")
/** Statuses of documents that do not move stock. */
private val NON_POSTED = setOf("DRAFT", "CANCELLED")

private fun stockSign(type: String): Int = when (type.uppercase()) {
    in INCOMING_TYPES -> 1
    in OUTGOING_TYPES -> -1
    else -> 0
}

/** The warehouse [id] of [organizationId]; 404 otherwise. Call under [withState]. */
fun StubState.warehouse(organizationId: String, id: String): WarehouseDto =
    TradeStore.warehouses[id]?.takeIf { it.organizationId == organizationId }
        ?: notFound("WAREHOUSE_NOT_FOUND", "Warehouse $id not found")

fun StubState.warehousesOf(organizationId: String): List<WarehouseDto> =
    TradeStore.warehouses.values.filter { it.organizationId == organizationId }.map { w ->
        w.copy(branchName = organizations[organizationId]?.branches?.firstOrNull { it.id == w.branchId }?.name.orEmpty())
    }

fun StubState.productsOf(organizationId: String): List<ProductDto> =
    TradeStore.products.values.filter { it.organizationId == organizationId }.map { p ->
        p.copy(defaultWarehouseName = TradeStore.warehouses[p.defaultWarehouseId]?.name.orEmpty())
    }

fun StubState.counterpartiesOf(organizationId: String): List<CounterpartyDto> =
    TradeStore.counterparties.values.filter { it.organizationId == organizationId }

fun StubState.saveWarehouse(organizationId: String, actor: String?, request: UpsertWarehouseRequest): WarehouseDto {
    if (request.name.isBlank()) badRequest("NAME_REQUIRED", "Warehouse name is required")
    if (request.branchId.isNotBlank()) branchOf(organizationId, request.branchId)
    val existing = request.id?.takeIf { it.isNotBlank() }?.let { warehouse(organizationId, it) }
    val dto = WarehouseDto(
        id = existing?.id ?: newId("warehouse"),
        organizationId = organizationId,
        name = request.name.trim(),
        address = request.address.trim(),
        branchId = request.branchId,
        isDefault = request.isDefault || warehousesOf(organizationId).none { it.id != existing?.id },
        isActive = request.isActive,
        createdAt = existing?.createdAt ?: now(),
    )
    if (dto.isDefault) {
        TradeStore.warehouses.values.filter { it.organizationId == organizationId && it.isDefault && it.id != dto.id }
            .forEach { TradeStore.warehouses[it.id] = it.copy(isDefault = false) }
    }
    TradeStore.warehouses[dto.id] = dto
    audit(if (existing == null) "WAREHOUSE_CREATED" else "WAREHOUSE_UPDATED", actor, organizationId, "Warehouse ${dto.name}")
    return warehousesOf(organizationId).first { it.id == dto.id }
}

fun StubState.saveProduct(organizationId: String, actor: String?, request: UpsertProductRequest): ProductDto {
    if (request.name.isBlank()) badRequest("NAME_REQUIRED", "Product name is required")
    if (request.purchasePriceTenge < 0 || request.salePriceTenge < 0) badRequest("INVALID_PRICE", "Prices cannot be negative")
    if (request.quantityScale !in 0..6) badRequest("INVALID_QUANTITY_SCALE", "Quantity scale must be 0..6")
    if (request.defaultWarehouseId.isNotBlank()) warehouse(organizationId, request.defaultWarehouseId)
    val existing = request.id?.takeIf { it.isNotBlank() }?.let { id ->
        TradeStore.products[id]?.takeIf { it.organizationId == organizationId } ?: notFound("PRODUCT_NOT_FOUND", "Product $id not found")
    }
    val sku = request.sku.trim()
    if (sku.isNotEmpty() && TradeStore.products.values.any { it.organizationId == organizationId && it.sku == sku && it.id != existing?.id }) {
        conflict("SKU_EXISTS", "Another product already has SKU $sku")
    }
    val dto = ProductDto(
        id = existing?.id ?: newId("product"),
        organizationId = organizationId,
        sku = sku,
        barcode = request.barcode.trim(),
        brand = request.brand.trim(),
        category = request.category.trim(),
        packageName = request.packageName.trim(),
        name = request.name.trim(),
        unit = request.unit.ifBlank { "шт" },
        quantityScale = request.quantityScale,
        minStock = request.minStock,
        defaultWarehouseId = request.defaultWarehouseId,
        photoUrl = request.photoUrl,
        purchasePriceTenge = request.purchasePriceTenge,
        salePriceTenge = request.salePriceTenge,
        isActive = request.isActive,
        createdAt = existing?.createdAt ?: now(),
    )
    TradeStore.products[dto.id] = dto
    audit(if (existing == null) "PRODUCT_CREATED" else "PRODUCT_UPDATED", actor, organizationId, "Product ${dto.name} ${dto.sku}".trim())
    return productsOf(organizationId).first { it.id == dto.id }
}

fun StubState.saveCounterparty(organizationId: String, actor: String?, request: UpsertCounterpartyRequest): CounterpartyDto {
    if (request.name.isBlank()) badRequest("NAME_REQUIRED", "Counterparty name is required")
    if (request.branchId.isNotBlank()) branchOf(organizationId, request.branchId)
    if (request.assignedUserId.isNotBlank()) user(organizationId, request.assignedUserId)
    val existing = request.id?.takeIf { it.isNotBlank() }?.let { id ->
        TradeStore.counterparties[id]?.takeIf { it.organizationId == organizationId } ?: notFound("COUNTERPARTY_NOT_FOUND", "Counterparty $id not found")
    }
    val dto = CounterpartyDto(
        id = existing?.id ?: newId("counterparty"),
        organizationId = organizationId,
        name = request.name.trim(),
        role = request.role.trim().uppercase().ifBlank { "SUPPLIER" },
        branchId = request.branchId,
        assignedUserId = request.assignedUserId,
        businessType = request.businessType,
        binOrIin = request.binOrIin.trim(),
        phone = request.phone.trim(),
        email = request.email.trim(),
        address = request.address.trim(),
        mapUrl = request.mapUrl.trim(),
        latitude = request.latitude,
        longitude = request.longitude,
        isActive = request.isActive,
        createdAt = existing?.createdAt ?: now(),
    )
    TradeStore.counterparties[dto.id] = dto
    audit(if (existing == null) "COUNTERPARTY_CREATED" else "COUNTERPARTY_UPDATED", actor, organizationId, "Counterparty ${dto.name} (${dto.role})")
    return dto
}

/**
 * Creates a movement document. Unless it is a draft or cancelled, an incoming type adds its items to the
 * warehouse stock and an outgoing type takes them away (refused when the stock is short). Call under [withState].
 */
fun StubState.createMovementDocument(
    organizationId: String,
    actor: String?,
    request: CreateBusinessMovementDocumentRequest,
): BusinessMovementDocumentDto {
    val type = request.type.trim().uppercase()
    if (type.isBlank()) badRequest("TYPE_REQUIRED", "Document type is required")
    val status = request.status.trim().uppercase().ifBlank { "NEW" }
    val sign = if (status in NON_POSTED) 0 else stockSign(type)
    val warehouse = request.warehouseId?.takeIf { it.isNotBlank() }?.let { warehouse(organizationId, it) }
        ?: if (stockSign(type) != 0) warehousesOf(organizationId).firstOrNull { it.isDefault }
            ?: badRequest("WAREHOUSE_REQUIRED", "A $type document needs a warehouse") else null
    val counterparty = request.counterpartyId?.takeIf { it.isNotBlank() }?.let { id ->
        TradeStore.counterparties[id]?.takeIf { it.organizationId == organizationId } ?: notFound("COUNTERPARTY_NOT_FOUND", "Counterparty $id not found")
    }
    if (request.items.isEmpty()) badRequest("ITEMS_REQUIRED", "A document needs at least one item")
    val items = request.items.map { item ->
        if (item.quantity <= 0) badRequest("INVALID_QUANTITY", "Quantity of ${item.productName} must be positive")
        val product = item.productId?.takeIf { it.isNotBlank() }?.let { id ->
            TradeStore.products[id]?.takeIf { it.organizationId == organizationId } ?: notFound("PRODUCT_NOT_FOUND", "Product $id not found")
        } ?: TradeStore.products.values.firstOrNull { it.organizationId == organizationId && it.name.equals(item.productName.trim(), true) }
            ?: if (sign != 0) notFound("PRODUCT_NOT_FOUND", "Product ${item.productName} not found") else null
        val price = item.priceTenge.takeIf { it > 0 } ?: product?.let { if (sign < 0) it.salePriceTenge else it.purchasePriceTenge } ?: 0
        item.copy(
            id = item.id.ifBlank { newId("item") },
            productId = product?.id,
            productName = product?.name ?: item.productName,
            priceTenge = price,
            amountTenge = item.amountTenge.takeIf { it > 0 } ?: Math.round(item.quantity * price),
        )
    }
    if (sign != 0 && warehouse != null) {
        val t = now()
        if (sign < 0) {
            items.groupBy { it.productId!! }.forEach { (productId, lines) ->
                val need = lines.sumOf { it.quantity }
                val have = TradeStore.stock[warehouse.id to productId]?.quantity ?: 0.0
                if (have < need) conflict("INSUFFICIENT_STOCK", "${lines.first().productName}: $have in ${warehouse.name}, $need needed")
            }
        }
        items.forEach { line ->
            val cell = TradeStore.stock.getOrPut(warehouse.id to line.productId!!) { StockCell(0.0, t) }
            cell.quantity += sign * line.quantity
            cell.updatedAt = t
        }
    }
    val count = TradeStore.documents.values.count { it.organizationId == organizationId && it.type == type }
    val dto = BusinessMovementDocumentDto(
        id = newId("document"),
        organizationId = organizationId,
        type = type,
        number = request.number.trim().ifBlank { "$type-${count + 1}" },
        status = status,
        warehouseId = warehouse?.id,
        warehouseName = warehouse?.name.orEmpty(),
        counterpartyId = counterparty?.id,
        counterpartyName = counterparty?.name ?: request.counterpartyName,
        documentDate = request.documentDate.ifBlank { today() },
        amountTenge = items.sumOf { it.amountTenge },
        comment = request.comment,
        items = items,
        createdAt = now(),
    )
    TradeStore.documents[dto.id] = dto
    audit("DOCUMENT_CREATED", actor, organizationId, "$type ${dto.number}: ${items.size} item(s), ${dto.amountTenge} ₸")
    return dto
}

private fun StubState.savePayment(organizationId: String, actor: String, request: UpsertClientPaymentRequest): ClientPaymentDto {
    if (request.amountTenge <= 0) badRequest("INVALID_AMOUNT", "Payment amount must be positive")
    val counterparty = request.counterpartyId.takeIf { it.isNotBlank() }?.let { id ->
        TradeStore.counterparties[id]?.takeIf { it.organizationId == organizationId } ?: notFound("COUNTERPARTY_NOT_FOUND", "Counterparty $id not found")
    }
    val existing = request.id?.takeIf { it.isNotBlank() }?.let { id ->
        TradeStore.payments[id]?.takeIf { it.organizationId == organizationId } ?: notFound("PAYMENT_NOT_FOUND", "Payment $id not found")
    }
    val dto = ClientPaymentDto(
        id = existing?.id ?: newId("payment"),
        organizationId = organizationId,
        counterpartyId = counterparty?.id.orEmpty(),
        counterpartyName = counterparty?.name ?: request.counterpartyName,
        paymentNumber = request.paymentNumber.ifBlank { "P-${TradeStore.payments.values.count { it.organizationId == organizationId } + 1}" },
        paymentDate = request.paymentDate.ifBlank { today() },
        amountTenge = request.amountTenge,
        paymentMethod = request.paymentMethod.ifBlank { "CASH" },
        status = request.status.ifBlank { "ACCEPTED" },
        externalProvider = request.externalProvider,
        externalId = request.externalId,
        comment = request.comment,
        createdAt = existing?.createdAt ?: now(),
    )
    TradeStore.payments[dto.id] = dto
    audit(if (existing == null) "PAYMENT_CREATED" else "PAYMENT_UPDATED", actor, organizationId, "Payment ${dto.paymentNumber}: ${dto.amountTenge} ₸ from ${dto.counterpartyName}")
    return dto
}

/** Sales (posted outgoing documents) and accepted payments per customer, with the debt that follows. */
private fun StubState.customerActivity(organizationId: String): List<CustomerActivityDto> {
    val org = organization(organizationId)
    val sales = TradeStore.documents.values.filter {
        it.organizationId == organizationId && it.counterpartyId != null && it.status !in NON_POSTED && stockSign(it.type) < 0
    }.groupBy { it.counterpartyId!! }
    val paid = TradeStore.payments.values.filter {
        it.organizationId == organizationId && it.counterpartyId.isNotBlank() && it.status.uppercase() !in setOf("CANCELLED", "REJECTED")
    }.groupBy { it.counterpartyId }
    return counterpartiesOf(organizationId)
        .filter { it.role != "SUPPLIER" || it.id in sales || it.id in paid }
        .map { c ->
            val s = sales[c.id].orEmpty()
            val p = paid[c.id].orEmpty()
            val debt = (s.sumOf { it.amountTenge } - p.sumOf { it.amountTenge }).coerceAtLeast(0)
            val lastSaleAt = s.maxOfOrNull { it.createdAt }
            val overdue = debt > 0 && lastSaleAt != null && now() - lastSaleAt > 14 * 86_400_000L
            CustomerActivityDto(
                customerId = c.id,
                customerName = c.name,
                branchName = org.branches.firstOrNull { it.id == c.branchId }?.name.orEmpty(),
                assignedUserName = users[c.assignedUserId]?.fullName.orEmpty(),
                receiptCount = s.size,
                totalSalesTenge = s.sumOf { it.amountTenge },
                paymentCount = p.size,
                totalPaidTenge = p.sumOf { it.amountTenge },
                outstandingDebtTenge = debt,
                lastSaleAt = lastSaleAt,
                lastPaymentAt = p.maxOfOrNull { it.createdAt },
                openVisits = 0,
                skippedVisits = 0,
                riskLabel = when {
                    overdue -> "HIGH"
                    debt > 0 -> "MEDIUM"
                    else -> "LOW"
                },
                overdueDebt = overdue,
            )
        }
}

fun Route.tradeRoutes() {
    OverviewSources.warehouses = { orgId -> StubState.warehousesOf(orgId) }

    get("/api/products") {
        val session = call.requireSession()
        call.respond(withState { productsOf(session.organizationId) })
    }

    post("/api/products") {
        val session = call.requireWritableSession()
        val request = call.receive<UpsertProductRequest>()
        call.respond(withState { saveProduct(session.organizationId, session.userId, request) })
    }

    get("/api/warehouses") {
        val session = call.requireSession()
        call.respond(withState { warehousesOf(session.organizationId) })
    }

    post("/api/warehouses") {
        val session = call.requireWritableSession()
        val request = call.receive<UpsertWarehouseRequest>()
        call.respond(withState { saveWarehouse(session.organizationId, session.userId, request) })
    }

    get("/api/stock-balances") {
        val session = call.requireSession()
        call.respond(withState {
            TradeStore.stock.mapNotNull { (key, cell) ->
                val w = TradeStore.warehouses[key.first]?.takeIf { it.organizationId == session.organizationId } ?: return@mapNotNull null
                val p = TradeStore.products[key.second] ?: return@mapNotNull null
                StockBalanceDto(w.id, w.name, p.id, p.sku, p.barcode, p.name, p.unit, cell.quantity, p.purchasePriceTenge, p.salePriceTenge, cell.updatedAt)
            }
        })
    }

    get("/api/counterparties") {
        val session = call.requireSession()
        val role = call.request.queryParameters["role"].orEmpty().trim()
        call.respond(withState { counterpartiesOf(session.organizationId).filter { role.isBlank() || it.role.equals(role, true) } })
    }

    post("/api/counterparties") {
        val session = call.requireWritableSession()
        val request = call.receive<UpsertCounterpartyRequest>()
        call.respond(withState { saveCounterparty(session.organizationId, session.userId, request) })
    }

    get("/api/client-payments") {
        val session = call.requireSession()
        val counterpartyId = call.request.queryParameters["counterpartyId"].orEmpty()
        call.respond(withState {
            TradeStore.payments.values.filter {
                it.organizationId == session.organizationId && (counterpartyId.isBlank() || it.counterpartyId == counterpartyId)
            }
        })
    }

    post("/api/client-payments") {
        val session = call.requireWritableSession()
        val request = call.receive<UpsertClientPaymentRequest>()
        call.respond(withState { savePayment(session.organizationId, session.userId, request) })
    }

    get("/api/movement-documents") {
        val session = call.requireSession()
        val type = call.request.queryParameters["type"].orEmpty().trim()
        call.respond(withState {
            TradeStore.documents.values.filter { it.organizationId == session.organizationId && (type.isBlank() || it.type.equals(type, true)) }
        })
    }

    post("/api/movement-documents") {
        val session = call.requireWritableSession()
        val request = call.receive<CreateBusinessMovementDocumentRequest>()
        call.respond(withState { createMovementDocument(session.organizationId, session.userId, request) })
    }

    get("/api/customers/activity") {
        val session = call.requireSession()
        call.respond(withState { customerActivity(session.organizationId) })
    }
}
