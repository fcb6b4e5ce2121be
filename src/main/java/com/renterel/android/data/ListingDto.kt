/*
 * Holds one dish listing with its prices as Double and its chef nested inline; only description
 * may be null.
 */
package com.renterel.android.data

data class ListingDto(
    val id: Long,
    val dishName: String,
    val description: String?,
    val hygieneAssurance: String,
    val dietType: String,
    val pricePerPortion: Double,
    val availablePortions: Int,
    val fulfillmentOption: String,
    val deliveryCharge: Double,
    val chef: ChefDto
)
