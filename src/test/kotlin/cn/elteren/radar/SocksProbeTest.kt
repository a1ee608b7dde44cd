package cn.elteren.radar

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SocksProbeTest {
    private val greeting = byteArrayOf(5, 1, 2) to byteArrayOf(5, 2)
    private val login = byteArrayOf(1, 5, *"token".toByteArray(), 5, *"token".toByteArray()) to byteArrayOf(1, 0)
    private val associate = byteArrayOf(5, 3, 0, 1, 0, 0, 0, 0, 0, 0)

    @Test
    fun refusalsAndBadAnswersFailTheAssociation() {
        val cases = listOf(
            "" to arrayOf(greeting.first to byteArrayOf(5, -1)),
            "" to arrayOf(greeting, login.first to byteArrayOf(1, 1)),
            "节点未分配 UDP 会话" to arrayOf(greeting, login, associate to byteArrayOf(5, 1, 0, 1, 127, 0, 0, 1, 4, 56)),
            "节点返回无效 UDP 端口" to arrayOf(greeting, login, associate to byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 0)),
        )
        for ((message, steps) in cases) {
            TestHosts.socksNode(*steps).use { node ->
                assertEquals(message, assertThrows(IOException::class.java) { SocksProbe.openAssociation("127.0.0.1", node.localPort, "token") }.message)
            }
        }
    }
}
