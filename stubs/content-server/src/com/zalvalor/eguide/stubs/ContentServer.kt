// Stand-in for the eGuide content server (see stubs/content-server/README.md): serves the data
// files in stubs/content-server/data on 127.0.0.1, computing each answer from them and the request.
package com.zalvalor.eguide.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.GZIPOutputStream

class ContentServer(private val data: File = File("stubs/content-server/data")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    /** Requests served so far, as "METHOD /path?query". */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private fun json(name: String): JsonElement = File(data, name).reader().use { JsonParser.parseReader(it) }
    private val eGuides = json("eguides.json").asJsonArray.map { it.asJsonObject }
    private val users = json("users.json").asJsonArray.map { it.asJsonObject }
    private val institutionGroups = json("institution-groups.json").asJsonArray.map { it.asJsonObject }
    private val pushMessages = json("push-messages.json").asJsonArray.map { it.asJsonObject }

    init {
        server.createContext("/") { exchange ->
            try {
                requests += "${exchange.requestMethod} ${exchange.requestURI}"
                route(exchange)
            } catch (e: HttpError) {
                reply(exchange, e.status, JsonObject().apply { addProperty("error", e.message) })
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private class HttpError(val status: Int, message: String) : Exception(message)

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = parseForm(exchange.requestURI.rawQuery)
        val user = authenticatedUser(exchange)
        val parts = path.trim('/').split('/')
        when {
            path.startsWith("/media/") -> {
                val file = File(data, path.removePrefix("/"))
                if (!file.canonicalPath.startsWith(File(data, "media").canonicalPath) || !file.isFile) throw HttpError(404, "no such file")
                send(exchange, 200, file.readBytes(), "image/png")
            }
            path == "/api-v2/institution-group/" ->
                reply(exchange, 200, page(exchange, institutionGroups.filter { query["slug"] == null || it["slug"].asString == query["slug"] }, query))
            path == "/api-v2/eguide/" ->
                reply(exchange, 200, page(exchange, eGuides.filter { query["slug"] == null || it["slug"].asString == query["slug"] }
                    .map { listed(it) }, query))
            parts.size == 3 && path.startsWith("/api-v2/eguide/") ->
                reply(exchange, 200, listed(eGuides.firstOrNull { it["id"].asString == parts[2] } ?: throw HttpError(404, "no such eGuide")))
            path == "/api-v2/login/" && exchange.requestMethod == "POST" -> {
                val form = parseForm(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                val found = users.firstOrNull { it["username"].asString == form["username"] && it["password"].asString == form["password"] }
                    ?: throw HttpError(401, "invalid username or password")
                reply(exchange, 200, JsonObject().apply {
                    add("username", found["username"])
                    add("api_key", found["api_key"])
                    add("eguide_slugs", found["eguide_slugs"])
                    add("teams", found["teams"])
                })
            }
            path == "/api-v2/push-message/" ->
                reply(exchange, 200, page(exchange, pushMessages.filter { query["eguide__slug"] == null || it["eguide_slug"].asString == query["eguide__slug"] }, query))
            parts.size == 2 && parts[0] == "get_eguide_current_version_json" -> {
                val eGuide = readable(parts[1], user)
                reply(exchange, 200, JsonObject().apply {
                    addProperty("url", "$baseUrl/content/${parts[1]}/")
                    add("version_number", eGuide["version_number"])
                    addProperty("user_level", user?.get("user_level")?.asInt ?: 1)
                    add("changelog", eGuide["changelog"])
                })
            }
            parts.size == 2 && parts[0] == "content" -> reply(exchange, 200, content(readable(parts[1], user), ""))
            parts.size == 3 && parts[0] == "eguide" && parts[1] == "draft" -> {
                val eGuide = readable(parts[2], user)
                if (user == null) throw HttpError(401, "drafts need a login")
                reply(exchange, 200, content(eGuide, ".draft"))
            }
            else -> throw HttpError(404, "not found")
        }
    }

    /** The user named by an "ApiKey user:token" Authorization header, if the token is theirs. */
    private fun authenticatedUser(exchange: HttpExchange): JsonObject? {
        val header = exchange.requestHeaders.getFirst("Authorization") ?: return null
        val (name, token) = header.removePrefix("ApiKey ").split(':', limit = 2).takeIf { it.size == 2 } ?: return null
        return users.firstOrNull { it["username"].asString == name && it["api_key"].asString == token }
    }

    /** The eGuide with this slug: 404 when unknown, 401 when it needs a login the user lacks. */
    private fun readable(slug: String, user: JsonObject?): JsonObject {
        val eGuide = eGuides.firstOrNull { it["slug"].asString == slug } ?: throw HttpError(404, "no such eGuide")
        if (eGuide["login_required"].asBoolean && user?.get("eguide_slugs")?.asJsonArray?.any { it.asString == slug } != true) {
            throw HttpError(401, "login required")
        }
        return eGuide
    }

    /** An eGuide as the list shows it: without the server's own version fields. */
    private fun listed(eGuide: JsonObject) = eGuide.deepCopy().apply {
        remove("version_number")
        remove("changelog")
    }

    /** The eGuide's content file (or its draft) with the eGuide's own fields joined in. */
    private fun content(eGuide: JsonObject, variant: String): JsonObject {
        val file = "content/${eGuide["slug"].asString}$variant.json"
        if (!File(data, file).isFile) throw HttpError(404, "no such content")
        return json(file).asJsonObject.apply {
            for (key in listOf("id", "order", "login_required", "name", "slug", "home_banner_image", "nav_bar_icon",
                    "nav_bar_color", "app_icon", "ga_tracking_id", "home_screen_icon_shape")) add(key, eGuide[key])
        }
    }

    /** One page of [objects] by the limit and offset parameters, with links to its neighbours. */
    private fun page(exchange: HttpExchange, objects: List<JsonObject>, query: Map<String, String>): JsonObject {
        val limit = query["limit"]?.toInt() ?: 20
        val offset = query["offset"]?.toInt() ?: 0
        val url = "$baseUrl${exchange.requestURI.path}?" + query.filterKeys { it != "offset" && it != "limit" }
            .map { "${it.key}=${it.value}&" }.joinToString("") + "limit=$limit&offset="
        return JsonObject().apply {
            addProperty("limit", limit)
            addProperty("offset", offset)
            addProperty("total_count", objects.size)
            addProperty("next", if (offset + limit < objects.size) "$url${offset + limit}" else null)
            addProperty("previous", if (offset > 0) "$url${maxOf(offset - limit, 0)}" else null)
            add("objects", JsonArray().apply { objects.drop(offset).take(limit).forEach { add(it) } })
        }
    }

    private fun parseForm(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        .filterValues { it.isNotEmpty() }

    private fun reply(exchange: HttpExchange, status: Int, body: JsonElement) =
        send(exchange, status, Gson().toJson(body).toByteArray(), "application/json; charset=utf-8")

    /** Sends the body, gzipped when the request accepts it. */
    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        var bytes = body
        exchange.responseHeaders.add("Content-Type", type)
        if (exchange.requestHeaders.getFirst("Accept-Encoding")?.contains("gzip") == true) {
            bytes = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(body) } }.toByteArray()
            exchange.responseHeaders.add("Content-Encoding", "gzip")
        }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
