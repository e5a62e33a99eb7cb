// Stand-in for the event's backend server, which cannot be had here: a small working replacement
// of the three calls the app makes, listening on the loopback address only. The start and the
// tests run it in-process on a free port and point the app at it with the system property
// africancashless.server.
//   POST /api/pair          {"pairingCode": …} → {"success": true, …the device's settings…} for
//                           a code in devices.json, {"success": false} for any other
//   POST /api/transactions  one transaction JSON object, kept and printed → 201; else 400
//   GET  /api/status        → 200
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class BackendServer private constructor(private val devices: JSONObject) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The transactions received, in the order they arrived. */
    val transactions: MutableList<JSONObject> = CopyOnWriteArrayList()

    val url: String get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/api/status") { exchange ->
            answer(exchange, 200, JSONObject().put("status", "ok"))
        }
        server.createContext("/api/pair") { exchange ->
            val code = readJson(exchange)?.optString("pairingCode")
            val device = code?.let { devices.optJSONObject(it) }
            if (exchange.requestMethod != "POST" || device == null) {
                answer(exchange, 200, JSONObject().put("success", false))
            } else {
                answer(exchange, 200, JSONObject(device.toString()).put("success", true))
            }
        }
        server.createContext("/api/transactions") { exchange ->
            val transaction = readJson(exchange)
            if (exchange.requestMethod != "POST" || transaction == null) {
                answer(exchange, 400, JSONObject().put("error", "a JSON object is required"))
            } else {
                transactions.add(transaction)
                println("SERVER RECEIVED TRANSACTION: $transaction")
                answer(exchange, 201, JSONObject().put("transactionId", transaction.optString("transactionId")))
            }
        }
    }

    fun stop() = server.stop(0)

    private fun readJson(exchange: HttpExchange): JSONObject? {
        val body = exchange.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
        return try {
            JSONObject(body)
        } catch (e: Exception) {
            null
        }
    }

    private fun answer(exchange: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val SETTING = "africancashless.server"

        /** Starts the server with the devices of devices.json and points the app at it. */
        fun start(): BackendServer {
            val text = BackendServer::class.java.getResource("/stubs/devices.json")!!.readText()
            return BackendServer(JSONObject(text)).also {
                it.server.start()
                System.setProperty(SETTING, it.url)
            }
        }
    }
}
