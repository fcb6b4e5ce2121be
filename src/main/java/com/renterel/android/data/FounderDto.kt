/*
 * Holds a founder profile; name, designation and bio are required, and the other fields may be
 * null.
 */
package com.renterel.android.data

data class FounderDto(val founderName: String, val designation: String, val tagline: String?, val bio: String, val missionStatement: String?, val contactEmail: String?, val contactPhone: String?)
