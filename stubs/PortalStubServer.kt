/*
 * Stand-in for the portal server, which can't be had here: a small HTTP server on this machine's
 * loopback that answers the app's /api/v1/ calls from portal-data.json and serves a plain portal
 * page at /. Start it with a port argument (0 picks a free one).
 */
package com.renterel.stubs

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

fun main(args: Array<String>) {
    println("Portal stand-in at " + PortalStubServer(args.firstOrNull()?.toInt() ?: 0).url)
}

class PortalStubServer(port: Int = 0) {
    private val data = JsonParser.parseString(File("stubs/portal-data.json").readText()).asJsonObject
    private val tokens = mutableSetOf<String>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url = "http://${http.address.hostString}:${http.address.port}/"

    init {
        http.createContext("/") { ex ->
            val (code, body) = answer(ex)
            val bytes = (body as? String ?: Gson().toJson(body)).toByteArray()
            ex.responseHeaders.add("Content-Type", if (body is String) "text/html" else "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    private fun rows(name: String) = data[name].asJsonArray.map { it.asJsonObject }

    private fun failure(message: String) = JsonObject().apply { addProperty("message", message) }

    private fun answer(ex: HttpExchange): Pair<Int, Any> = when (ex.requestURI.path.removePrefix("/api/v1")) {
        "/" -> 200 to "<html><body><h1>${data["cms"].asJsonObject["brandName"].asString}</h1><p>Portal</p></body></html>"
        "/auth/login" -> {
            val req = JsonParser.parseReader(ex.requestBody.reader()).asJsonObject
            val user = rows("users").firstOrNull { it["mobileNumber"] == req["mobileNumber"] && it["password"] == req["password"] }
            if (user == null) 401 to failure("Wrong mobile number or password") else {
                val token = UUID.randomUUID().toString().also { tokens += it }
                200 to JsonObject().apply {
                    addProperty("token", token)
                    listOf("fullName", "flat", "societyName", "role").forEach { add(it, user[it]) }
                }
            }
        }
        "/listings" -> if (ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens) {
            401 to failure("Bearer token required")
        } else {
            val categoryId = ex.requestURI.query?.split("&")?.firstOrNull { it.startsWith("categoryId=") }?.substringAfter("=")
            200 to rows("listings").filter { categoryId == null || it["categoryId"].asString == categoryId }
        }
        "/public/categories" -> 200 to data["categories"]
        "/public/founder" -> 200 to data["founder"]
        "/public/cms" -> 200 to data["cms"]
        "/public/payment-methods" -> 200 to rows("paymentMethods").filter { it["enabled"].asBoolean }
        else -> 404 to failure("Not found")
    }
}
