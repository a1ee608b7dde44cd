/*
 * Immutable node description with value equality: identity, display name, endpoint, room.
 */
package cn.elteren.radar

data class CloudNode(
    val id: String,
    val name: String,
    val host: String,
    val port: Int,
    val roomId: String,
)
