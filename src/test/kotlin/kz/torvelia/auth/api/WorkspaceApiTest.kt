/*
 * Checks that each workspace call builds the expected method, path, query and JSON body. It uses a
 * FakeBackend whose call helper returns the request it saw as text. The backend and a signed-in
 * session are set up when each test instance is created. After the calls, every request must have
 * carried one identical credentials string, and once the session store is cleared a call must fail
 * without sending anything.
 */
package kz.torvelia.auth.api

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Workspace calls go with the signed-in user's bearer only, and not at all without a session. */
internal class WorkspaceApiTest : SessionTest() {
    /**
     * signIn runs inside the property initializer, right after the backend exists, so every test
     * starts signed in.
     */
    private val backend = FakeBackend().also { signIn() }

    @Test
    fun `company profile, employees, branches, departments, roles and integration credentials`() = blocking {
        // call runs the block against the backend's API with the result serializer and yields the
        // request as method, path and, where there is one, the JSON body.
        assertEquals("GET /api/company/profile", backend.call(CompanyProfileDto.serializer()) { getCompanyProfile() })
        assertEquals("GET /api/employees", backend.call(listSerializer<UserDto>()) { listCurrentOrganizationEmployees() })
        val employee = RegisterEmployeeRequest("o1", "CASHIER", fullName = "Ann", phone = "+77010000001", password = "Secret1!")
        assertEquals(
            """POST /api/employees {"organizationId":"o1","role":"CASHIER","fullName":"Ann","phone":"+77010000001","password":"Secret1!"}""",
            backend.call(UserDto.serializer()) { createCurrentOrganizationEmployee(employee) },
        )
        assertEquals(
            """POST /api/employees/u1/access {"role":"MANAGER","isActive":false,"branchIds":["b1"]}""",
            backend.call(UserDto.serializer()) { updateEmployeeAccess("u1", UpdateEmployeeAccessRequest("MANAGER", isActive = false, branchIds = listOf("b1"))) },
        )
        assertEquals("GET /api/branches", backend.call(listSerializer<BranchDto>()) { listBranches() })
        assertEquals(
            """POST /api/branches {"name":"Main","address":"Abay 1"}""",
            backend.call(BranchDto.serializer()) { saveBranch(UpsertBranchRequest(name = "Main", address = "Abay 1")) },
        )
        // Filter arguments go out as query parameters on GET requests.
        assertEquals("GET /api/departments?branchId=b1", backend.call(listSerializer<DepartmentDto>()) { listDepartments("b1") })
        assertEquals(
            """POST /api/departments {"branchId":"b1","name":"Sales"}""",
            backend.call(DepartmentDto.serializer()) { saveDepartment(UpsertDepartmentRequest(branchId = "b1", name = "Sales")) },
        )
        assertEquals(
            """POST /api/roles {"title":"Seller","permissions":["sales.view"]}""",
            backend.call(RoleDto.serializer()) { upsertRole(UpsertRoleRequest(title = "Seller", permissions = listOf("sales.view"))) },
        )
        // The id is trimmed and then percent-encoded, so " a/b " becomes the single path segment
        // a%2Fb.
        assertEquals("DELETE /api/roles/a%2Fb", backend.call(RoleDto.serializer()) { deleteRole(" a/b ") })
        assertEquals("GET /api/integrations/credentials", backend.call(listSerializer<IntegrationCredentialDto>()) { listIntegrationCredentials() })
        assertEquals(
            """POST /api/integrations/credentials {"provider":"KASPI","title":"Kaspi","token":"t0k","enabled":true}""",
            backend.call(IntegrationCredentialDto.serializer()) { saveIntegrationCredential(UpsertIntegrationCredentialRequest("KASPI", "Kaspi", token = "t0k", enabled = true)) },
        )
        // All requests so far carried one identical credentials string, so no call used another
        // token or device.
        assertEquals(setOf("Bearer token|null|desktop"), backend.credentials())
        // Clearing the session makes listBranches return a failure result instead of throwing.
        OptioSessionStore.clear()
        assertTrue(backend.api.listBranches().isFailure)
        // Twelve requests were made above; the count is unchanged, proving the failed call never
        // reached the backend.
        assertEquals(12, backend.seen.size, "without a session nothing is sent")
    }

    @Test
    fun `products, warehouses, stock, counterparties, client payments, movement documents, customer activity`() = blocking {
        // Same pattern for products, stock and sales endpoints; query values come straight from
        // the arguments.
        assertEquals("GET /api/products", backend.call(listSerializer<ProductDto>()) { listProducts() })
        assertEquals(
            """POST /api/products {"sku":"T-1","name":"Tea","salePriceTenge":900}""",
            backend.call(ProductDto.serializer()) { saveProduct(UpsertProductRequest(sku = "T-1", name = "Tea", salePriceTenge = 900)) },
        )
        assertEquals("GET /api/warehouses", backend.call(listSerializer<WarehouseDto>()) { listWarehouses() })
        assertEquals(
            """POST /api/warehouses {"name":"Store","isDefault":true}""",
            backend.call(WarehouseDto.serializer()) { saveWarehouse(UpsertWarehouseRequest(name = "Store", isDefault = true)) },
        )
        assertEquals("GET /api/stock-balances", backend.call(listSerializer<StockBalanceDto>()) { listStockBalances() })
        // The role argument becomes the role query parameter.
        assertEquals("GET /api/counterparties?role=BUYER", backend.call(listSerializer<CounterpartyDto>()) { listCounterparties("BUYER") })
        assertEquals(
            """POST /api/counterparties {"name":"Acme","role":"BUYER","businessType":"TOO"}""",
            backend.call(CounterpartyDto.serializer()) { saveCounterparty(UpsertCounterpartyRequest(name = "Acme", role = "BUYER", businessType = BusinessType.TOO)) },
        )
        // The counterparty id becomes the counterpartyId query parameter.
        assertEquals("GET /api/client-payments?counterpartyId=c1", backend.call(listSerializer<ClientPaymentDto>()) { listClientPayments("c1") })
        assertEquals(
            """POST /api/client-payments {"counterpartyId":"c1","amountTenge":2500,"paymentMethod":"KASPI"}""",
            backend.call(ClientPaymentDto.serializer()) { saveClientPayment(UpsertClientPaymentRequest(counterpartyId = "c1", amountTenge = 2500, paymentMethod = "KASPI")) },
        )
        assertEquals("GET /api/movement-documents?type=INCOME", backend.call(listSerializer<BusinessMovementDocumentDto>()) { listMovementDocuments("INCOME") })
        // quantity is a Double, so it is encoded as 2.0 in the body below.
        val document = CreateBusinessMovementDocumentRequest("INCOME", warehouseId = "w1", items = listOf(MovementDocumentItemDto(productId = "p1", productName = "Tea", quantity = 2.0)))
        assertEquals(
            """POST /api/movement-documents {"type":"INCOME","warehouseId":"w1","items":[{"productId":"p1","productName":"Tea","quantity":2.0}]}""",
            backend.call(BusinessMovementDocumentDto.serializer()) { createMovementDocument(document) },
        )
        assertEquals("GET /api/customers/activity", backend.call(listSerializer<CustomerActivityDto>()) { listCustomerActivity() })
        // This test's requests also share one credentials string.
        assertEquals(setOf("Bearer token|null|desktop"), backend.credentials())
    }
}
