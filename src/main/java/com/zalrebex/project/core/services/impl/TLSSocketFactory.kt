/*
 * Wraps a TLS context's socket factory and passes each creation call to it. It then sets the
 * protocols on the returned socket when that socket is an SSLSocket; cipher suite queries go
 * straight through.
 */
package com.zalrebex.project.core.services.impl

import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * The platform's default TLS socket factory with TLS 1.1 and 1.2 switched on, which API levels 16
 * to 21 support but leave off.
 */
class TLSSocketFactory : SSLSocketFactory() {
    /**
     * init(null, null, null) takes the platform's default key managers, trust managers and random
     * source, so certificate checks stay the default ones.
     */
    private val delegate: SSLSocketFactory = SSLContext.getInstance("TLS").apply { init(null, null, null) }.socketFactory

    private fun enableTLS(socket: Socket): Socket {
        if (socket is SSLSocket) {
            // This replaces the enabled list rather than adding to it, so only TLSv1.1 and TLSv1.2
            // can be negotiated on these sockets. A provider that supports neither throws
            // IllegalArgumentException here.
            socket.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")
        }
        // A non-SSL socket is returned unchanged.
        return socket
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    /**
     * This layered form wraps an already connected socket s. autoClose decides whether closing the
     * TLS socket also closes s.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket = enableTLS(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket = enableTLS(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket = enableTLS(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket = enableTLS(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket = enableTLS(delegate.createSocket(address, port, localAddress, localPort))
}
