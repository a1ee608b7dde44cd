/*
 * Runs a SOCKS5 client handshake over TCP with username/password login, sending the same token as
 * both the name and the password. openAssociation then asks for a UDP association and returns the
 * still-open control socket, which the caller must keep and close. authenticate stops after the
 * login check and its socket is closed in all cases. Both methods bind first and let protect
 * refuse the socket before connecting, and both fail after 5 seconds of silence.
 */
package cn.elteren.radar

import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

// 通过 SOCKS5 临时申请 UDP 会话。
object SocksProbe {
    @Throws(IOException::class)
    fun openAssociation(host: String, port: Int, token: String, protect: (Socket) -> Boolean = { true }): Socket {
        val credential = ConnectionRules.token(token).toByteArray(Charsets.US_ASCII)
        val socket = Socket()
        try {
            socket.bind(InetSocketAddress(0))
            // If protect returns false, check throws IllegalStateException before any bytes are
            // sent, and the catch below closes the socket.
            check(protect(socket)) { "" }
            socket.connect(InetSocketAddress(host, port), 5_000)
            socket.soTimeout = 5_000
            socket.keepAlive = true
            val output = socket.getOutputStream()
            val input = DataInputStream(socket.getInputStream())
            // The greeting is version 5 with one offered method, method 2, and the server must
            // choose method 2.
            output.write(byteArrayOf(5, 1, 2))
            output.flush()
            if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 2) throw IOException("")
            output.write(byteArrayOf(1, credential.size.toByte()))
            output.write(credential)
            output.write(credential.size)
            output.write(credential)
            output.flush()
            // The login reply must be version 1 with status 0, or the credentials were refused.
            if (input.readUnsignedByte() != 1 || input.readUnsignedByte() != 0) throw IOException("")

            // This is a UDP ASSOCIATE request with an IPv4 address and port of zero.
            output.write(byteArrayOf(5, 3, 0, 1, 0, 0, 0, 0, 0, 0))
            output.flush()
            if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 0 || input.readUnsignedByte() != 0) {
                throw IOException("节点未分配 UDP 会话")
            }
            // ATYP sets the address length: IPv4 is 4 bytes and IPv6 is 16. A domain carries its
            // own length byte, so a domain of 11 characters reads 11 bytes before the 2-byte port.
            val length = when (input.readUnsignedByte()) {
                1 -> 4
                3 -> input.readUnsignedByte()
                4 -> 16
                else -> throw IOException("节点返回无效地址")
            }
            require(length > 0) { "节点返回空地址" }
            // The relay address is read only to reach the port that follows, and is then thrown
            // away.
            input.readFully(ByteArray(length))
            if (input.readUnsignedShort() == 0) throw IOException("节点返回无效 UDP 端口")
            // The longer timeout applies to the caller's later reads on this socket.
            socket.soTimeout = 15_000
            return socket
        } catch (problem: Throwable) {
            runCatching { socket.close() }
            throw problem
        }
    }

    @Throws(IOException::class)
    fun authenticate(host: String, port: Int, token: String, protect: (Socket) -> Boolean = { true }) {
        val credential = ConnectionRules.token(token).toByteArray(Charsets.US_ASCII)
        Socket().use { socket ->
            socket.bind(InetSocketAddress(0))
            check(protect(socket)) { "" }
            socket.connect(InetSocketAddress(host, port), 5_000)
            socket.soTimeout = 5_000
            val output = socket.getOutputStream()
            val input = DataInputStream(socket.getInputStream())
            output.write(byteArrayOf(5, 1, 2))
            output.flush()
            if (input.readUnsignedByte() != 5 || input.readUnsignedByte() != 2) {
                throw IOException("")
            }
            output.write(byteArrayOf(1, credential.size.toByte()))
            output.write(credential)
            output.write(credential.size)
            output.write(credential)
            output.flush()
            if (input.readUnsignedByte() != 1 || input.readUnsignedByte() != 0) {
                throw IOException("")
            }
        }
    }
}
