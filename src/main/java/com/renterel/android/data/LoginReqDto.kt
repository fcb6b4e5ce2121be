/*
 * Login request data; fcmToken defaults to null, so callers may leave it out.
 */
package com.renterel.android.data

data class LoginReqDto(val mobileNumber: String, val password: String, val fcmToken: String? = null)
