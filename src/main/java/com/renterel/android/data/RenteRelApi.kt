/*
 * Retrofit endpoint declarations, each a suspend call that returns parsed DTOs; listings is the
 * only call taking an Authorization header, the public ones send none.
 */
package com.renterel.android.data

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface RenteRelApi {
    @POST("auth/login")
    suspend fun login(@Body req: LoginReqDto): LoginRespDto

    @GET("listings")
    suspend fun getSocietyListings(
        @Header("Authorization") bearer: String,
        @Query("categoryId") categoryId: Int? = null
    ): List<ListingDto>

    @GET("public/categories")
    suspend fun getCategories(): List<CategoryDto>

    @GET("public/founder")
    suspend fun getFounder(): FounderDto

    @GET("public/cms")
    suspend fun getCmsConfig(): CmsConfigDto

    @GET("public/payment-methods")
    suspend fun getEnabledPaymentMethods(): List<PaymentMethodDto>
}
