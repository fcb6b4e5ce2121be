/*
 * Holds one category as a numeric id paired with its name.
 */
package com.renterel.android.data

data class CategoryDto(val id: Int, val categoryName: String)
