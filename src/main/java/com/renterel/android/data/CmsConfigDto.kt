/*
 * Holds configurable display text; every field except announcementEnabled may be null, so readers
 * must handle absent values.
 */
package com.renterel.android.data

data class CmsConfigDto(val brandName: String?, val heroBadge: String?, val heroTitle: String?, val heroSubtitle: String?, val announcementEnabled: Boolean, val announcementText: String?, val appVersionName: String?)
