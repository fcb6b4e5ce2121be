/*
 * Holds a chef's name and mobile number; wing/tower and flat may be null.
 */
package com.renterel.android.data

data class ChefDto(val fullName: String, val wingTower: String?, val flatNumber: String?, val mobileNumber: String)
