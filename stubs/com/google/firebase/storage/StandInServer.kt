// Part of the Firebase Storage stand-in: a local HTTP server on 127.0.0.1 that serves the stored objects
// (their download URLs) and the Functions stand-in's checkout pages.
package com.google.firebase.storage

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

internal object StandInServer {
    /** Stored objects by path (no leading slash). */
    val objects = ConcurrentHashMap<String, ByteArray>()
    /** Checkout pages by preference id. */
    val checkouts: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val types = mapOf("jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "webp" to "image/webp",
        "gif" to "image/gif", "mp4" to "video/mp4", "m4a" to "audio/mp4", "pdf" to "application/pdf")

    val port: Int by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "storage-stand-in").apply { isDaemon = true } }
        server.createContext("/") { serve(it) }
        // HttpServer's dispatcher thread inherits daemon status from the thread that starts it.
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
        server.address.port
    }

    val base get() = "http://127.0.0.1:$port/"

    fun urlOf(path: String) = base + path.split('/').joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

    /** The stored path a URL of this server names, or null for any other URL. */
    fun pathOf(url: String): String? = runCatching { java.net.URI(url) }.getOrNull()
        ?.takeIf { it.scheme == "http" && it.host == "127.0.0.1" && it.port == port }?.path?.removePrefix("/")

    private fun serve(ex: HttpExchange) { try {
        val path = URLDecoder.decode(ex.requestURI.rawPath.removePrefix("/").replace("+", "%2B"), "UTF-8")
        val body = if (path.startsWith("checkout/") && path.removePrefix("checkout/") in checkouts) CHECKOUT else objects[path]
        if (body == null) ex.sendResponseHeaders(404, -1) else {
            ex.responseHeaders.add("Content-Type", if (body === CHECKOUT) "text/html; charset=utf-8" else types[path.substringAfterLast('.').lowercase()]
                ?: URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream")
            ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD" || body.isEmpty()) -1 else body.size.toLong())
            if (ex.requestMethod != "HEAD") ex.responseBody.write(body)
        }
    } finally { ex.close() } }

    private val CHECKOUT = ("<html><body><h1>Checkout de prueba</h1><p>Este stand-in local no cobra nada ni activa " +
        "ning\u00fan plan.</p><p>No payment is taken by this stand-in.</p></body></html>").toByteArray()
}
