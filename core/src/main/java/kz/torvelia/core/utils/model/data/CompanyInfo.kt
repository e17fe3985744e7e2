/*
 * A company found by its BIN or IIN.
 */
package kz.torvelia.core.utils.model.data

data class CompanyInfo(
    val binOrIin: String,
    val name: String,
)
