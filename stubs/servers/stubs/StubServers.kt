// Stand-in for the servers the app calls, which can't be had here, on one port of 127.0.0.1:
// - the account panel (a sign-in and billing service): login, the subscribe URL, the user's expiry, and
//   the guest config that the domain check asks for;
// - the subscription host: each account's subscription, a small YAML that names its expiry as panels do;
// - the config host: config.json beside this file, where ${self} stands for this server's address.
// Accounts exist only as a caller adds them, unpaid (expired yesterday) unless that call gives a later expiry.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

class StubServers : Closeable {
    private class Account(val password: String, val expiredAt: Long, val subscription: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // One thread a request, so a caller that never finishes its request holds up no other.
    private val threads = Executors.newCachedThreadPool()
    val url = "http://127.0.0.1:${server.address.port}"
    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, Account>()

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.executor = threads
        server.start()
    }

    // expiredAt in seconds since the epoch
    fun addAccount(email: String, password: String, expiredAt: Long = System.currentTimeMillis() / 1000 - 86400) {
        accounts[email] = Account(password, expiredAt, UUID.randomUUID().toString())
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val account = tokens[exchange.requestHeaders.getFirst("Authorization") ?: ""]
        when {
            path == "/config.json" ->
                reply(exchange, 200, File("stubs/servers/config.json").readText().replace("\${self}", url))
            path == "/api/v1/guest/comm/config" -> reply(exchange, 200, """{"data":{}}""")
            path == "/api/v1/passport/auth/login" && exchange.requestMethod == "POST" -> {
                val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
                val found = accounts[body.optString("email")]
                if (found == null || found.password != body.optString("password")) {
                    reply(exchange, 422, """{"message":"The email or password given is wrong."}""")
                } else {
                    val token = UUID.randomUUID().toString()
                    tokens[token] = found
                    reply(exchange, 200, JSONObject().put("data", JSONObject().put("auth_data", token)).toString())
                }
            }
            path.startsWith("/api/v1/user/") && account == null -> reply(exchange, 403, """{"message":"未登录或登录已过期"}""")
            path == "/api/v1/user/getSubscribe" -> reply(exchange, 200,
                JSONObject().put("data", JSONObject().put("subscribe_url", "$url/sub/${account!!.subscription}")).toString())
            path == "/api/v1/user/info" -> reply(exchange, 200,
                JSONObject().put("data", JSONObject().put("expired_at", account!!.expiredAt)).toString())
            path.startsWith("/sub/") -> {
                val owner = accounts.values.firstOrNull { it.subscription == path.removePrefix("/sub/") }
                if (owner == null) {
                    reply(exchange, 404, "")
                } else {
                    val expiry = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(owner.expiredAt * 1000))
                    reply(exchange, 200, "proxies:\n  - {name: \"套餐到期：$expiry\", type: http, server: 127.0.0.1, port: 1}\n")
                }
            }
            else -> reply(exchange, 404, "")
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, if (bytes.isEmpty() || exchange.requestMethod == "HEAD") -1 else bytes.size.toLong())
        if (exchange.requestMethod != "HEAD") exchange.responseBody.write(bytes)
    }

    override fun close() {
        server.stop(0)
        threads.shutdownNow()
    }
}
