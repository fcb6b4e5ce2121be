/*
 * One payment method with its charge type, charge value and enabled flag.
 */
package com.renterel.android.data

data class PaymentMethodDto(
    val id: Int,
    val methodCode: String,
    val displayName: String,
    val chargeType: String,
    val chargeValue: Double,
    val enabled: Boolean
)
