/*
 * Stand-in for the app's cloud server "Nimbus" (api/NimbusApi.kt, https://cloud.example), which
 * can't be had here. It does the real work on what it is sent: users, sessions, devices, buttons,
 * platform connections and triggers live in its own memory, keyed by the user that the bearer
 * token from the sign-in stand-in names. LocalServers serves it on this machine only.
 * Replies use the envelopes the app parses: NimbusResponseEnvelope on success; on failure one body
 * that reads both as NimbusErrorEnvelope ("error".reason) and as ErrorTypes ("type").
 */
package server

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Instant
import java.util.UUID

object NimbusServer {

    /** What the sign-in service knows of a user: its token check and live attributes. */
    interface UserDirectory {
        /** The claims of a valid access token, or null when it is malformed, forged or expired. */
        fun verify(token: String): Map<String, Any?>?
        /** The user's current attributes (email, email_verified, names), or null if unknown. */
        fun attributes(sub: String): Map<String, String>?
        /** Sets the user's attributes as the service's admin API does (a new email awaits its code); throws when refused. */
        fun update(sub: String, attributes: Map<String, String>)
    }

    class Reply(val code: Int, val body: String)

    /** A user of the cloud; the profile (email, names, email_verified) is the sign-in service's, read as it is now. */
    private class User(val id: String, private val claims: Map<String, Any?>) {
        var optIn = false
        var locale: String? = null
        /** The attribute as the sign-in service holds it; the token's claim when it has none. */
        fun attribute(name: String): String? = directory.attributes(id)?.get(name) ?: claims[name]?.toString()
        val email get() = attribute("email")
    }

    private class Device(val id: String, val userId: String, var name: String, val serial: String, val model: String)
    private class ButtonRecord(
        val id: String, val deviceId: String, val type: String?, val index: Int, val name: String, var exposed: Boolean
    )

    class Connection(val platformId: String, val name: String, val createdAt: String)
    data class Trigger(val userId: String, val deviceId: String, val buttonId: String, val buttonIndex: Int)

    private val gson = Gson()
    lateinit var directory: UserDirectory

    /** Versions below this one are deprecated (setting `nimbus.minVersion`). */
    var minimumVersion: String = System.getProperty("nimbus.minVersion", "0")

    /** Test hook: while true the cloud is down and answers every call with 503. */
    @Volatile var unavailable = false

    /** Test hook: while true the cloud can't be reached: LocalServers drops its connections unanswered. */
    @Volatile var unreachable = false

    /** Test hook: while true adding a device's buttons fails with 503 (the rest of the cloud answers). */
    @Volatile var refuseButtons = false

    /** Test hook: while set, the cloud answers every call with this status and an empty body. */
    @Volatile var emptyReply: Int? = null

    private val users = LinkedHashMap<String, User>()
    private val sessions = LinkedHashMap<String, Map<String, Any?>>()
    private val devices = LinkedHashMap<String, Device>()
    private val buttons = ArrayList<ButtonRecord>()
    private val connections = LinkedHashMap<String, MutableList<Connection>>()
    private val triggers = ArrayList<Trigger>()

    @Synchronized
    fun reset() {
        users.clear(); sessions.clear(); devices.clear(); buttons.clear(); connections.clear(); triggers.clear()
        minimumVersion = System.getProperty("nimbus.minVersion", "0")
        unavailable = false
        unreachable = false
        refuseButtons = false
        emptyReply = null
    }

    /** Links a platform for the user with this email, as the platform's own app would. */
    @Synchronized
    fun linkPlatform(email: String, name: String) {
        val user = users.values.first { it.email == email }
        connections.getOrPut(user.id) { ArrayList() }.add(Connection(name.lowercase(), name, Instant.now().toString()))
        buttons.filter { devices[it.deviceId]?.userId == user.id }.forEach { it.exposed = true }
    }

    @Synchronized
    fun triggers(): List<Trigger> = triggers.toList()

    /** Test hook: the user with this email as GET users/me gives it, or null when there is none. */
    @Synchronized
    fun user(email: String): Map<String, Any?>? = users.values.firstOrNull { it.email == email }?.let { userJson(it) }

    @Synchronized
    fun devicesOf(email: String): List<Map<String, Any?>> {
        val user = users.values.firstOrNull { it.email == email } ?: return emptyList()
        return devices.values.filter { it.userId == user.id }.map { deviceJson(it) }
    }

    @Synchronized
    fun buttonsOf(deviceId: String): List<Map<String, Any?>> = buttons.filter { it.deviceId == deviceId }.map { buttonJson(it) }

    @Synchronized
    fun handle(method: String, path: String, query: Map<String, String>, authorization: String?, body: String?): Reply {
        if (unavailable) return error(503, "Service unavailable")
        emptyReply?.let { return Reply(it, "") }
        val parts = path.trim('/').split('/')
        if (path == "/api/v2/compatibility" && method == "GET") return compatibility(query)
        val claims = authorization?.removePrefix("Bearer ")?.let { directory.verify(it) }
            ?: return error(401, "Unauthorized", "UNAUTHORIZED")
        val sub = claims["sub"] as String
        val user = users.getOrPut(sub) { User(sub, claims) }
        val json = body?.takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it) }
        return when {
            parts == listOf("api", "v2", "sessions", parts.getOrNull(3)) && method == "POST" ->
                createSession(user, parts[3], json!!.asJsonObject)
            path == "/api/v2/users/me" -> when (method) {
                "GET" -> ok(userJson(user))
                "PUT" -> updateUser(user, json!!.asJsonObject)
                "DELETE" -> deleteUser(user)
                else -> error(405, "Method not allowed")
            }
            path == "/api/v2/users/me/connections" && method == "GET" ->
                ok(connections[user.id].orEmpty().map {
                    mapOf("platform_id" to it.platformId, "name" to it.name, "created_at" to it.createdAt)
                })
            path == "/api/v2/devices" -> when (method) {
                "GET" -> ok(devices.values.filter { it.userId == user.id }.map { deviceJson(it) })
                "POST" -> createDevice(user, json!!.asJsonObject)
                else -> error(405, "Method not allowed")
            }
            parts.size in 4..5 && parts.take(3) == listOf("api", "v2", "devices") -> {
                val device = devices[parts[3]]?.takeIf { it.userId == user.id }
                    ?: return error(404, "Device not found")
                when {
                    parts.size == 5 && parts[4] == "buttons" && method == "GET" ->
                        ok(buttons.filter { it.deviceId == device.id }.map { buttonJson(it) })
                    parts.size == 5 && parts[4] == "buttons" && method == "POST" ->
                        if (refuseButtons) error(503, "Service unavailable") else createButtons(device, user, json!!)
                    parts.size == 4 && method == "PUT" -> {
                        device.name = json!!.asJsonObject.get("name").asString
                        ok(deviceJson(device))
                    }
                    parts.size == 4 && method == "DELETE" -> {
                        devices.remove(device.id)
                        buttons.removeAll { it.deviceId == device.id }
                        ok(deviceJson(device))
                    }
                    else -> error(405, "Method not allowed")
                }
            }
            parts.size == 5 && parts.take(3) == listOf("services", "v2", "trigger") && method == "POST" -> trigger(user, parts[3], parts[4])
            else -> error(404, "No route for $method $path")
        }
    }

    private fun compatibility(query: Map<String, String>): Reply {
        val version = query["version"] ?: return error(400, "version is required")
        return ok(mapOf("is_deprecated" to (compareVersions(version, minimumVersion) < 0)))
    }

    /** Compares dotted version strings number by number ("3.0.1" < "3.1"). */
    fun compareVersions(a: String, b: String): Int {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    private fun createSession(user: User, type: String, request: JsonObject): Reply {
        val session = mapOf(
            "id" to UUID.randomUUID().toString(), "user_id" to user.id, "type" to type,
            "unique_identifier" to request.string("unique_identifier"), "version" to request.string("version"),
            "os_type" to request.string("os_type"), "os_version" to request.string("os_version"),
            "make" to request.string("make"), "model" to request.string("model"), "model_year" to null, "options" to null
        )
        sessions[session["id"] as String] = session
        user.locale = request.string("locale") ?: user.locale
        return ok(session)
    }

    private fun updateUser(user: User, request: JsonObject): Reply {
        val profile = LinkedHashMap<String, String>()
        request.string("email")?.let { email ->
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return error(400, "Invalid email", "email_invalid")
            if (users.values.any { it !== user && it.email.equals(email, ignoreCase = true) }) {
                return error(400, "Email already exists", "email_already_exists")
            }
            profile["email"] = email
        }
        request.string("given_name")?.let { profile["given_name"] = it }
        request.string("family_name")?.let { profile["family_name"] = it }
        if (profile.isNotEmpty()) {
            try {
                directory.update(user.id, profile)
            } catch (e: Exception) {
                return error(400, "Email already exists", "email_already_exists")
            }
        }
        request.get("opt_in_dortefen_emails")?.takeUnless { it.isJsonNull }?.let { user.optIn = it.asBoolean }
        return ok(userJson(user))
    }

    private fun deleteUser(user: User): Reply {
        val deleted = userJson(user)
        val owned = devices.values.filter { it.userId == user.id }.map { it.id }.toSet()
        owned.forEach { devices.remove(it) }
        buttons.removeAll { it.deviceId in owned }
        connections.remove(user.id)
        sessions.values.removeAll { it["user_id"] == user.id }
        users.remove(user.id)
        return ok(deleted)
    }

    private fun createDevice(user: User, request: JsonObject): Reply {
        val serial = request.string("serial_number") ?: return error(400, "serial_number is required")
        if (devices.values.any { it.userId == user.id && it.serial == serial }) return error(400, "Device already exists")
        val device = Device(UUID.randomUUID().toString(), user.id, request.string("name") ?: serial, serial, request.string("model_number") ?: "")
        devices[device.id] = device
        return ok(deviceJson(device))
    }

    private fun createButtons(device: Device, user: User, request: com.google.gson.JsonElement): Reply {
        val linked = connections[user.id].orEmpty().isNotEmpty()
        val created = request.asJsonArray.map {
            val b = it.asJsonObject
            val index = b.get("index").asInt
            buttons.removeAll { old -> old.deviceId == device.id && old.index == index }
            ButtonRecord(UUID.randomUUID().toString(), device.id, b.string("type"), index, b.string("name") ?: "", linked)
        }
        buttons.addAll(created)
        return ok(created.map { buttonJson(it) })
    }

    private fun trigger(user: User, deviceId: String, buttonId: String): Reply {
        val device = devices[deviceId]?.takeIf { it.userId == user.id } ?: return error(404, "Device not found")
        val button = buttons.firstOrNull { it.id == buttonId && it.deviceId == device.id } ?: return error(404, "Button not found")
        val linked = connections[user.id].orEmpty()
        if (linked.isEmpty() || !button.exposed) return error(400, "Button is not linked to a platform")
        triggers.add(Trigger(user.id, device.id, button.id, button.index))
        return ok(linked.map { mapOf("platform_id" to it.platformId, "status" to "sent") })
    }

    private fun userJson(user: User): Map<String, Any?> {
        return mapOf(
            "id" to user.id, "email" to user.email, "given_name" to (user.attribute("given_name") ?: ""),
            "family_name" to (user.attribute("family_name") ?: ""),
            "locale" to user.locale, "is_verified" to (user.attribute("email_verified") == "true"),
            "email_invalid" to false, "opt_in_dortefen_emails" to user.optIn, "agreed_to_terms" to true, "expires_at" to null
        )
    }

    private fun deviceJson(d: Device) =
        mapOf("id" to d.id, "serial_number" to d.serial, "user_id" to d.userId, "name" to d.name, "model_number" to d.model)

    private fun buttonJson(b: ButtonRecord) = mapOf(
        "id" to b.id, "type" to b.type, "index" to b.index, "exposed_to_cloud" to b.exposed, "name" to b.name,
        "icon" to "garage", "device_id" to b.deviceId
    )

    private fun JsonObject.string(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun ok(data: Any?) = Reply(200, gson.toJson(mapOf("success" to true, "message" to "OK", "data" to data)))

    private fun error(code: Int, message: String, reason: String? = null) = Reply(
        code, gson.toJson(mapOf(
            "success" to false, "message" to message, "type" to reason,
            "error" to mapOf("name" to "HTTP$code", "message" to message, "reason" to reason)
        ))
    )
}
