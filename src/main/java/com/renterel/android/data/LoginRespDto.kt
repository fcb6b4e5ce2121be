/*
 * Login result: a token with the user's name, flat, society and role.
 */
package com.renterel.android.data

data class LoginRespDto(val token: String, val fullName: String, val flat: String, val societyName: String, val role: String)
