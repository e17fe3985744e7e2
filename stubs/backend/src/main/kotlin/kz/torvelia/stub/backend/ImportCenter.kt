// Stand-in for the product's backend, written from the client code: the admin import center (catalog, file
// upload parsed into a normalized table, preview, commit, rollback, batches) and export as data or as a file.
package kz.torvelia.stub.backend

import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.utils.io.toByteArray
import java.security.MessageDigest
import kotlin.math.roundToLong
import kz.torvelia.auth.api.ImportCenterBatchDto
import kz.torvelia.auth.api.ImportCenterCatalogDto
import kz.torvelia.auth.api.ImportCenterCommitRequest
import kz.torvelia.auth.api.ImportCenterExportDto
import kz.torvelia.auth.api.ImportCenterNormalizedTableDto
import kz.torvelia.auth.api.ImportCenterPreviewDto
import kz.torvelia.auth.api.ImportCenterPreviewRequest
import kz.torvelia.auth.api.ImportCenterPreviewRowDto
import kz.torvelia.auth.api.ImportCenterRollbackRequest
import kz.torvelia.auth.api.ImportCenterTemplateDto
import kz.torvelia.auth.api.UpsertCounterpartyRequest
import kz.torvelia.auth.api.UpsertProductRequest
import kz.torvelia.auth.api.UpsertWarehouseRequest

private const val MAX_IMPORT_ROWS = 5000
/** The formats this stand-in can read and write (it has no spreadsheet reader, so no XLSX). */
private val SUPPORTED_FORMATS = listOf("CSV", "TSV", "EXCEL_PASTE")

/**
 * One importable entity type: its template, its rows as field → text (for matching and export), how a row
 * is saved (onto the existing record [id], or as a new one), and how a commit is undone.
 */
private class ImportEntity(
    val template: ImportCenterTemplateDto,
    val numericFields: Set<String> = emptySet(),
    val rows: StubState.(org: String) -> List<Pair<String, Map<String, String>>>,
    val save: StubState.(org: String, id: String?, values: Map<String, String>) -> String,
    val snapshot: (id: String) -> Any?,
    val restore: (Any) -> Unit,
    /** Why the created record [id] cannot be removed, or null when it can; then removes nothing. */
    val removalBlocker: (id: String) -> String?,
    val remove: (id: String) -> Unit,
)

private fun text(values: Map<String, String>, field: String, fallback: String = "") = values[field] ?: fallback
private fun number(value: String): Double? = value.replace(" ", "").replace('\u00A0'.toString(), "").replace(',', '.').toDoubleOrNull()
private fun money(values: Map<String, String>, field: String, fallback: Long) = values[field]?.let { number(it)?.roundToLong() } ?: fallback

private val ENTITIES: Map<String, ImportEntity> = listOf(
    ImportEntity(
        template = ImportCenterTemplateDto(
            "PRODUCTS", "Products", "Catalog products; a row matches an existing product by SKU, or by name when the SKU is blank.",
            requiredFields = listOf("name"),
            optionalFields = listOf("sku", "barcode", "brand", "category", "unit", "purchasePriceTenge", "salePriceTenge", "minStock"),
            naturalKeyFields = listOf("sku", "name"),
            aliases = mapOf(
                "name" to listOf("наименование", "название", "товар", "product"),
                "sku" to listOf("артикул", "код", "article"),
                "barcode" to listOf("штрихкод", "ean"),
                "brand" to listOf("бренд"),
                "category" to listOf("категория"),
                "unit" to listOf("ед", "единица"),
                "purchasePriceTenge" to listOf("закупочная цена", "purchase price", "cost"),
                "salePriceTenge" to listOf("цена", "цена продажи", "sale price", "price"),
                "minStock" to listOf("минимальный остаток", "min stock"),
            ),
        ),
        numericFields = setOf("purchasePriceTenge", "salePriceTenge", "minStock"),
        rows = { org ->
            productsOf(org).map {
                it.id to mapOf("name" to it.name, "sku" to it.sku, "barcode" to it.barcode, "brand" to it.brand, "category" to it.category,
                    "unit" to it.unit, "purchasePriceTenge" to it.purchasePriceTenge.toString(), "salePriceTenge" to it.salePriceTenge.toString(),
                    "minStock" to it.minStock.toString())
            }
        },
        save = { org, id, v ->
            val old = id?.let { TradeStore.products[it] }
            saveProduct(org, null, UpsertProductRequest(
                id = id, sku = text(v, "sku", old?.sku.orEmpty()), barcode = text(v, "barcode", old?.barcode.orEmpty()),
                brand = text(v, "brand", old?.brand.orEmpty()), category = text(v, "category", old?.category.orEmpty()),
                packageName = old?.packageName.orEmpty(), name = text(v, "name", old?.name.orEmpty()),
                unit = text(v, "unit", old?.unit ?: "шт"), quantityScale = old?.quantityScale ?: 0,
                minStock = v["minStock"]?.let(::number) ?: old?.minStock ?: 0.0, defaultWarehouseId = old?.defaultWarehouseId.orEmpty(),
                photoUrl = old?.photoUrl.orEmpty(), purchasePriceTenge = money(v, "purchasePriceTenge", old?.purchasePriceTenge ?: 0),
                salePriceTenge = money(v, "salePriceTenge", old?.salePriceTenge ?: 0), isActive = old?.isActive ?: true,
            )).id
        },
        snapshot = { TradeStore.products[it] },
        restore = { val p = it as kz.torvelia.auth.api.ProductDto; TradeStore.products[p.id] = p },
        removalBlocker = { id ->
            when {
                TradeStore.stock.any { (k, c) -> k.second == id && c.quantity != 0.0 } -> "product $id has stock"
                TradeStore.documents.values.any { d -> d.items.any { it.productId == id } } -> "product $id is in movement documents"
                else -> null
            }
        },
        remove = { id -> TradeStore.products.remove(id); TradeStore.stock.keys.removeAll { it.second == id } },
    ),
    ImportEntity(
        template = ImportCenterTemplateDto(
            "COUNTERPARTIES", "Counterparties", "Suppliers and customers; a row matches by BIN/IIN, or by name when it is blank.",
            requiredFields = listOf("name"),
            optionalFields = listOf("role", "binOrIin", "phone", "email", "address"),
            naturalKeyFields = listOf("binOrIin", "name"),
            aliases = mapOf(
                "name" to listOf("наименование", "название", "контрагент", "counterparty"),
                "role" to listOf("роль", "тип"),
                "binOrIin" to listOf("бин", "иин", "бин/иин", "bin", "iin"),
                "phone" to listOf("телефон"),
                "email" to listOf("почта", "e-mail"),
                "address" to listOf("адрес"),
            ),
        ),
        rows = { org ->
            counterpartiesOf(org).map {
                it.id to mapOf("name" to it.name, "role" to it.role, "binOrIin" to it.binOrIin, "phone" to it.phone, "email" to it.email, "address" to it.address)
            }
        },
        save = { org, id, v ->
            val old = id?.let { TradeStore.counterparties[it] }
            saveCounterparty(org, null, UpsertCounterpartyRequest(
                id = id, name = text(v, "name", old?.name.orEmpty()), role = text(v, "role", old?.role ?: "SUPPLIER"),
                branchId = old?.branchId.orEmpty(), assignedUserId = old?.assignedUserId.orEmpty(), businessType = old?.businessType,
                binOrIin = text(v, "binOrIin", old?.binOrIin.orEmpty()), phone = text(v, "phone", old?.phone.orEmpty()),
                email = text(v, "email", old?.email.orEmpty()), address = text(v, "address", old?.address.orEmpty()),
                mapUrl = old?.mapUrl.orEmpty(), latitude = old?.latitude, longitude = old?.longitude, isActive = old?.isActive ?: true,
            )).id
        },
        snapshot = { TradeStore.counterparties[it] },
        restore = { val c = it as kz.torvelia.auth.api.CounterpartyDto; TradeStore.counterparties[c.id] = c },
        removalBlocker = { id ->
            when {
                TradeStore.documents.values.any { it.counterpartyId == id } -> "counterparty $id is in movement documents"
                TradeStore.payments.values.any { it.counterpartyId == id } -> "counterparty $id has payments"
                else -> null
            }
        },
        remove = { id -> TradeStore.counterparties.remove(id) },
    ),
    ImportEntity(
        template = ImportCenterTemplateDto(
            "WAREHOUSES", "Warehouses", "Warehouses; a row matches an existing warehouse by name.",
            requiredFields = listOf("name"),
            optionalFields = listOf("address"),
            naturalKeyFields = listOf("name"),
            aliases = mapOf("name" to listOf("наименование", "название", "склад", "warehouse"), "address" to listOf("адрес")),
        ),
        rows = { org -> warehousesOf(org).map { it.id to mapOf("name" to it.name, "address" to it.address) } },
        save = { org, id, v ->
            val old = id?.let { TradeStore.warehouses[it] }
            saveWarehouse(org, null, UpsertWarehouseRequest(id, text(v, "name", old?.name.orEmpty()), text(v, "address", old?.address.orEmpty()),
                old?.branchId.orEmpty(), old?.isDefault ?: false, old?.isActive ?: true)).id
        },
        snapshot = { TradeStore.warehouses[it] },
        restore = { val w = it as kz.torvelia.auth.api.WarehouseDto; TradeStore.warehouses[w.id] = w },
        removalBlocker = { id ->
            when {
                TradeStore.stock.any { (k, c) -> k.first == id && c.quantity != 0.0 } -> "warehouse $id has stock"
                TradeStore.documents.values.any { it.warehouseId == id } -> "warehouse $id is in movement documents"
                else -> null
            }
        },
        remove = { id -> TradeStore.warehouses.remove(id); TradeStore.stock.keys.removeAll { it.first == id } },
    ),
).associateBy { it.template.entityType }

private fun entity(entityType: String): ImportEntity =
    ENTITIES[entityType.trim().uppercase()] ?: badRequest("UNKNOWN_ENTITY_TYPE", "Entity type must be one of ${ENTITIES.keys}")

/** A committed import: what it created and the records it changed as they were before. */
private class StubBatch(var dto: ImportCenterBatchDto, val created: List<String>, val previous: List<Any>)

private object ImportStore {
    val batches = LinkedHashMap<String, StubBatch>()
}

fun StubState.importBatchesOf(organizationId: String): List<ImportCenterBatchDto> =
    ImportStore.batches.values.map { it.dto }.filter { it.organizationId == organizationId }.reversed()

// ── Reading and writing delimited text ─────────────────────────────────────────────────────────────

/** Parses delimited text with quoted fields ("" escapes a quote; quoted fields may span lines). Returns each record with its first line number. */
private fun parseDelimited(text: String, delimiter: Char): List<Pair<Int, List<String>>> {
    val records = ArrayList<Pair<Int, List<String>>>()
    var fields = ArrayList<String>()
    val cell = StringBuilder()
    var inQuotes = false
    var line = 1
    var recordLine = 1
    var i = 0
    fun endRecord() {
        fields.add(cell.toString()); cell.clear()
        if (fields.any { it.isNotBlank() }) records += recordLine to fields
        fields = ArrayList()
    }
    while (i < text.length) {
        val c = text[i]
        when {
            inQuotes && c == '"' && text.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
            c == '"' && (inQuotes || cell.isEmpty()) -> inQuotes = !inQuotes
            !inQuotes && c == delimiter -> { fields.add(cell.toString()); cell.clear() }
            !inQuotes && (c == '\n' || c == '\r') -> {
                if (c == '\r' && text.getOrNull(i + 1) == '\n') i++
                endRecord(); line++; recordLine = line
            }
            else -> { if (c == '\n') line++; cell.append(c) }
        }
        i++
    }
    endRecord()
    return records
}

private fun writeDelimited(rows: List<List<String>>, delimiter: Char): String = rows.joinToString("\r\n", postfix = "\r\n") { row ->
    row.joinToString(delimiter.toString()) { v ->
        if (v.any { it == delimiter || it == '"' || it == '\n' || it == '\r' }) "\"" + v.replace("\"", "\"\"") + "\"" else v
    }
}

/** Parses an uploaded file into the normalized table: first record is the header row, the rest are rows by header. */
private fun normalize(fileName: String, contentType: String, bytes: ByteArray): ImportCenterNormalizedTableDto {
    val ext = fileName.substringAfterLast('.', "").lowercase()
    if (ext in setOf("xlsx", "xls", "ods")) {
        throw StubHttpException(HttpStatusCode.UnsupportedMediaType, "UNSUPPORTED_FORMAT", "The stand-in reads $SUPPORTED_FORMATS only; save the sheet as CSV")
    }
    val text = bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF")
    val firstLine = text.lineSequence().firstOrNull { it.isNotBlank() } ?: badRequest("EMPTY_FILE", "The file $fileName has no rows")
    val (format, delimiter) = when {
        ext == "tsv" || ext == "tab" -> "TSV" to '\t'
        '\t' in firstLine -> (if (ext == "csv") "TSV" else "EXCEL_PASTE") to '\t'
        firstLine.count { it == ';' } > firstLine.count { it == ',' } -> "CSV" to ';'
        else -> "CSV" to ','
    }
    val records = parseDelimited(text, delimiter)
    val header = records.first().second.mapIndexed { i, h -> h.trim().ifBlank { "column ${i + 1}" } }
    if (header.toSet().size != header.size) badRequest("DUPLICATE_HEADERS", "The header row repeats a column name: $header")
    val body = records.drop(1)
    if (body.size > MAX_IMPORT_ROWS) badRequest("TOO_MANY_ROWS", "The file has ${body.size} rows; at most $MAX_IMPORT_ROWS are imported at once")
    return ImportCenterNormalizedTableDto(
        fileName = fileName,
        format = format,
        contentType = contentType,
        headers = header,
        rows = body.map { (_, cells) -> header.mapIndexed { i, h -> h to cells.getOrElse(i) { "" }.trim() }.toMap() },
        sourceRowNumbers = body.map { it.first },
    )
}

// ── Preview and commit ─────────────────────────────────────────────────────────────────────────────

private class PlannedRow(val preview: ImportCenterPreviewRowDto, val existingId: String?)

private fun headerKey(s: String) = s.lowercase().replace(Regex("[^\\p{L}\\p{N}/]+"), "")

/** Which table column feeds each template field: the mapping sent (either way round), then field names and aliases. */
private fun columnsFor(entity: ImportEntity, headers: List<String>, mapping: Map<String, String>): Map<String, String> {
    val fields = entity.template.requiredFields + entity.template.optionalFields
    val result = LinkedHashMap<String, String>()
    mapping.forEach { (a, b) ->
        when {
            a in headers && b in fields -> result[b] = a
            b in headers && a in fields -> result[a] = b
        }
    }
    for (field in fields) {
        if (field in result) continue
        val names = (listOf(field) + entity.template.aliases[field].orEmpty()).map(::headerKey)
        headers.firstOrNull { headerKey(it) in names && it !in result.values }?.let { result[field] = it }
    }
    return result
}

private fun fingerprint(request: ImportCenterPreviewRequest): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val t = request.table
    digest.update((request.organizationId + "\n" + request.entityType.uppercase() + "\n" + t.headers.joinToString("\u0001")).toByteArray())
    t.rows.forEach { row -> digest.update(("\n" + t.headers.joinToString("\u0001") { row[it].orEmpty() }).toByteArray()) }
    return digest.digest().joinToString("") { "%02x".format(it) }.take(32)
}

private fun StubState.plan(request: ImportCenterPreviewRequest): Pair<ImportCenterPreviewDto, List<PlannedRow>> {
    val org = organization(request.organizationId)
    val entity = entity(request.entityType)
    val table = request.table
    if (table.rows.size > MAX_IMPORT_ROWS) badRequest("TOO_MANY_ROWS", "At most $MAX_IMPORT_ROWS rows are imported at once")
    val columns = columnsFor(entity, table.headers, request.columnMapping)
    val existing = entity.rows(this, org.id)
    val seenKeys = HashSet<String>()
    val planned = table.rows.mapIndexed { index, row ->
        val values = columns.mapValues { (_, header) -> row[header].orEmpty().trim() }
        val errors = buildList {
            entity.template.requiredFields.filter { values[it].isNullOrBlank() }.forEach { add("$it is required") }
            entity.numericFields.filter { !values[it].isNullOrBlank() && number(values[it]!!) == null }.forEach { add("$it is not a number: ${values[it]}") }
        }
        val keyField = entity.template.naturalKeyFields.firstOrNull { !values[it].isNullOrBlank() }
        val key = keyField?.let { "$it=${values[it]}" }.orEmpty()
        val match = keyField?.let { f -> existing.firstOrNull { it.second[f].equals(values[f], ignoreCase = true) } }
        val repeated = errors.isEmpty() && !seenKeys.add(key.lowercase())
        val unchanged = match != null && values.all { (f, v) ->
            v.isEmpty() || match.second[f] == v || (f in entity.numericFields && number(match.second[f].orEmpty()) == number(v))
        }
        val action = when {
            errors.isNotEmpty() -> "ERROR"
            repeated || unchanged -> "SKIP"
            match == null -> "CREATE"
            else -> "UPDATE"
        }
        PlannedRow(ImportCenterPreviewRowDto(table.sourceRowNumbers.getOrElse(index) { index + 2 }, action, key, values, errors), match?.first)
    }
    val fp = fingerprint(request)
    val preview = ImportCenterPreviewDto(
        organizationId = org.id,
        entityType = entity.template.entityType,
        fileName = table.fileName,
        fingerprint = fp,
        totalRows = planned.size,
        validRows = planned.count { it.preview.action != "ERROR" },
        createRows = planned.count { it.preview.action == "CREATE" },
        updateRows = planned.count { it.preview.action == "UPDATE" },
        skippedRows = planned.count { it.preview.action == "SKIP" },
        errorRows = planned.count { it.preview.action == "ERROR" },
        duplicateBatch = ImportStore.batches.values.any { it.dto.organizationId == org.id && it.dto.fingerprint == fp && it.dto.status == "COMMITTED" },
        rows = planned.map { it.preview },
    )
    return preview to planned
}

private fun ApplicationCall.importActor(): String = sessionOrNull()?.let { s -> withState { users[s.userId]?.fullName } } ?: "admin"

private fun StubState.commit(request: ImportCenterCommitRequest, actor: String): ImportCenterBatchDto {
    val (preview, planned) = plan(request.preview)
    if (preview.duplicateBatch) conflict("DUPLICATE_BATCH", "This file was already imported into the organization; roll that batch back first")
    val entity = entity(preview.entityType)
    val created = ArrayList<String>()
    val previous = ArrayList<Any>()
    var updated = 0
    var skipped = 0
    val failures = ArrayList<String>()
    for (row in planned) {
        val p = row.preview
        when {
            p.action == "ERROR" -> failures += "row ${p.rowNumber}: ${p.errors.joinToString("; ")}"
            p.action == "SKIP" || (p.action == "UPDATE" && !request.allowUpdates) -> skipped++
            else -> try {
                val before = row.existingId?.let(entity.snapshot)
                val id = entity.save(this, preview.organizationId, row.existingId, p.normalized.filterValues { it.isNotEmpty() })
                if (before == null) created += id else { previous += before; updated++ }
            } catch (e: StubHttpException) {
                failures += "row ${p.rowNumber}: ${e.message}"
            }
        }
    }
    val changed = created.size + updated
    val batch = ImportCenterBatchDto(
        id = newId("batch"),
        organizationId = preview.organizationId,
        organizationName = organization(preview.organizationId).name,
        entityType = preview.entityType,
        fileName = preview.fileName,
        fingerprint = preview.fingerprint,
        status = if (changed > 0 || failures.isEmpty()) "COMMITTED" else "FAILED",
        totalRows = preview.totalRows,
        validRows = preview.validRows,
        createdRows = created.size,
        updatedRows = updated,
        skippedRows = skipped,
        failedRows = failures.size,
        canRollback = changed > 0,
        createdBy = actor,
        failureCode = if (failures.isEmpty()) "" else "ROW_ERRORS",
        failureSummary = failures.take(20).joinToString("\n"),
        createdAt = now(),
        committedAt = now(),
    )
    ImportStore.batches[batch.id] = StubBatch(batch, created, previous)
    recordJob(batch.organizationId, "IMPORT_COMMIT", "Import of ${batch.fileName} (${batch.entityType})",
        if (batch.status == "COMMITTED") "SUCCEEDED" else "FAILED", "${created.size} created, $updated updated, $skipped skipped, ${failures.size} failed")
    audit("IMPORT_COMMITTED", null, batch.organizationId, "${batch.entityType} from ${batch.fileName} by $actor: " +
        "${created.size} created, $updated updated, $skipped skipped, ${failures.size} failed (${batch.id})")
    return batch
}

private fun StubState.rollback(batchId: String, actor: String): ImportCenterBatchDto {
    val batch = ImportStore.batches[batchId] ?: notFound("BATCH_NOT_FOUND", "Import batch $batchId not found")
    if (!batch.dto.canRollback) conflict("ROLLBACK_NOT_POSSIBLE", "Batch $batchId is ${batch.dto.status} and cannot be rolled back")
    val entity = entity(batch.dto.entityType)
    batch.created.mapNotNull(entity.removalBlocker).takeIf { it.isNotEmpty() }?.let {
        conflict("ROLLBACK_BLOCKED", "Records of the batch are in use since: ${it.joinToString("; ")}")
    }
    batch.created.forEach(entity.remove)
    batch.previous.forEach(entity.restore)
    batch.dto = batch.dto.copy(status = "ROLLED_BACK", canRollback = false, rolledBackBy = actor, rolledBackAt = now())
    recordJob(batch.dto.organizationId, "IMPORT_ROLLBACK", "Rollback of ${batch.dto.fileName} (${batch.dto.entityType})", "SUCCEEDED",
        "${batch.created.size} removed, ${batch.previous.size} restored")
    audit("IMPORT_ROLLED_BACK", null, batch.dto.organizationId, "Batch $batchId by $actor: ${batch.created.size} removed, ${batch.previous.size} restored")
    return batch.dto
}

private fun StubState.export(organizationId: String, entityType: String, templateOnly: Boolean, format: String): ImportCenterExportDto {
    val org = organization(organizationId)
    val entity = entity(entityType)
    val delimiter = when (format.uppercase()) {
        "CSV" -> ','
        "TSV", "EXCEL_PASTE" -> '\t'
        else -> badRequest("UNSUPPORTED_FORMAT", "Export formats are CSV and TSV")
    }
    val fields = entity.template.requiredFields + entity.template.optionalFields
    val rows = if (templateOnly) emptyList() else entity.rows(this, org.id).map { (_, values) -> fields.map { values[it].orEmpty() } }
    val ext = if (delimiter == ',') "csv" else "tsv"
    return ImportCenterExportDto(
        entityType = entity.template.entityType,
        fileName = "${entity.template.entityType.lowercase()}-${if (templateOnly) "template" else org.binOrIin}.$ext",
        contentType = if (delimiter == ',') "text/csv" else "text/tab-separated-values",
        content = writeDelimited(listOf(fields) + rows, delimiter),
        rowCount = rows.size,
        templateOnly = templateOnly,
    )
}

fun Route.importRoutes() {
    OverviewSources.imports = { orgId -> StubState.importBatchesOf(orgId) }

    get("/api/admin/import/catalog") {
        call.requireAdmin()
        call.respond(ImportCenterCatalogDto(ENTITIES.values.map { it.template }, SUPPORTED_FORMATS, MAX_IMPORT_ROWS))
    }

    post("/api/admin/import/upload") {
        call.requireAdmin()
        val q = call.request.queryParameters
        val organizationId = q["organizationId"].orEmpty()
        val entityType = entity(q["entityType"].orEmpty()).template.entityType
        withState { organization(organizationId) }
        var table: ImportCenterNormalizedTableDto? = null
        call.receiveMultipart(formFieldLimit = 20L * 1024 * 1024).forEachPart { part ->
            // The file part may arrive as a file item or, when its filename sits in a second Content-Disposition
            // header, as a form item; either way its filename is read from every Content-Disposition header.
            val fileName = part.headers.getAll(HttpHeaders.ContentDisposition).orEmpty()
                .firstNotNullOfOrNull { runCatching { ContentDisposition.parse(it).parameter(ContentDisposition.Parameters.FileName) }.getOrNull() }
            val bytes = when {
                table != null -> null
                part is PartData.FileItem -> part.provider().toByteArray()
                part is PartData.FormItem && (fileName != null || part.name == "file") -> part.value.toByteArray()
                else -> null
            }
            if (bytes != null) {
                table = normalize(fileName ?: "upload.csv", part.contentType?.withoutParameters()?.toString() ?: "text/csv", bytes)
            }
            part.release()
        }
        val result = table ?: badRequest("FILE_REQUIRED", "Send the file as a multipart file part")
        audit("IMPORT_UPLOADED", null, organizationId, "$entityType file ${result.fileName}: ${result.rows.size} row(s), ${result.format}")
        call.respond(result)
    }

    post("/api/admin/import/preview") {
        call.requireAdmin()
        val request = call.receive<ImportCenterPreviewRequest>()
        call.respond(withState { plan(request).first })
    }

    post("/api/admin/import/commit") {
        call.requireAdmin()
        val request = call.receive<ImportCenterCommitRequest>()
        val actor = call.importActor()
        call.respond(withState { commit(request, actor) })
    }

    get("/api/admin/import/batches") {
        call.requireAdmin()
        val organizationId = call.request.queryParameters["organizationId"].orEmpty()
        call.respond(withState { organization(organizationId); importBatchesOf(organizationId) })
    }

    post("/api/admin/import/batches/{id}/rollback") {
        call.requireAdmin()
        val request = call.receive<ImportCenterRollbackRequest>()
        if (request.confirmation != "ROLLBACK") badRequest("CONFIRMATION_REQUIRED", "Confirm the rollback with the word ROLLBACK")
        val actor = call.importActor()
        call.respond(withState { rollback(call.parameters["id"]!!, actor) })
    }

    get("/api/admin/import/export") {
        call.requireAdmin()
        val q = call.request.queryParameters
        call.respond(withState { export(q["organizationId"].orEmpty(), q["entityType"].orEmpty(), q["templateOnly"] == "true", "CSV") })
    }

    get("/api/admin/import/export/file") {
        call.requireAdmin()
        val q = call.request.queryParameters
        val dto = withState { export(q["organizationId"].orEmpty(), q["entityType"].orEmpty(), q["templateOnly"] == "true", q["format"] ?: "CSV") }
        call.response.header(
            HttpHeaders.ContentDisposition,
            ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, dto.fileName).toString(),
        )
        call.respondBytes(dto.content.toByteArray(), ContentType.parse(dto.contentType).withParameter("charset", "utf-8"))
    }
}
