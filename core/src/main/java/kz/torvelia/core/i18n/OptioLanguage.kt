/*
 * The four display languages; each name, uppercased, is its button code.
 */
package kz.torvelia.core.i18n

enum class OptioLanguage { Ru, Kk, En, Tr }
