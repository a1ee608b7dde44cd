package cn.elteren.radar

import org.json.JSONObject

/**
 * The account's cloud profile as the cloud and the radar server hand it out. Parsing throws on
 * a missing field, so a bad profile is never stored.
 */
data class CloudProfile(
    val publicUrl: String,
    val clientGeneration: Int,
    val licenseToken: String,
    val relayToken: String,
    val nodes: List<CloudNode>,
) {
    companion object {
        fun parse(json: String): CloudProfile {
            val profile = JSONObject(json)
            val nodes = profile.getJSONArray("nodes")
            return CloudProfile(
                profile.getString("public_url"),
                profile.getInt("client_generation"),
                profile.getString("license_token"),
                profile.getString("relay_token"),
                (0 until nodes.length()).map { index ->
                    nodes.getJSONObject(index).run {
                        CloudNode(getString("id"), getString("name"), getString("host"), getInt("port"), optString("room_id"))
                    }
                },
            )
        }
    }
}
