@file:JvmName("FoodDatabaseKt")

package example.z4.data

import java.security.MessageDigest

/**
 * Hex SHA-256 fingerprint of a water entry's amount, time and zone, used to fill
 * water_additions for rows that already exist.
 */
internal fun waterFingerprint(ml: Int, atMs: Long, zoneId: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest("$ml\n$atMs\n$zoneId".toByteArray())
        .joinToString("") { "%02x".format(it) }
