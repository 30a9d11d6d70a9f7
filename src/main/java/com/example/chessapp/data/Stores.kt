/*
 * Persists friends and the player's profile in SharedPreferences; init must run before any other
 * call, because prefs is lateinit. Friends are kept as one JSON array string that is rewritten
 * whole on each upsert, and the profile is assembled on demand with the Elo from Stats.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import com.example.chessapp.stats.Stats
import org.json.JSONArray
import org.json.JSONObject

data class FriendEntry(
    val name: String,
    val elo: Int,
    val avatarBase64: String?,
    val backgroundBase64: String?,
    val lastPlayedMs: Long,
)

object FriendsStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("friends", Context.MODE_PRIVATE)
    }

    fun list(): List<FriendEntry> {
        val array = JSONArray(prefs.getString("friends", "[]"))
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            FriendEntry(
                o.getString("name"), o.getInt("elo"), o.optString("avatar").ifEmpty { null },
                o.optString("background").ifEmpty { null }, o.getLong("lastPlayed"),
            )
        }
    }

    fun upsert(friend: FriendEntry) {
        val array = JSONArray()
        (listOf(friend) + list().filter { it.name != friend.name }).forEach {
            array.put(
                JSONObject().put("name", it.name).put("elo", it.elo).put("avatar", it.avatarBase64 ?: "")
                    .put("background", it.backgroundBase64 ?: "").put("lastPlayed", it.lastPlayedMs)
            )
        }
        prefs.edit().putString("friends", array.toString()).apply()
    }
}

/** The player's own name and images, sent to each network opponent with the Elo from [Stats]. */
object ProfileStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("profile", Context.MODE_PRIVATE)
    }

    fun profile() = FriendEntry(
        prefs.getString("name", null) ?: "Player", Stats.elo(),
        prefs.getString("avatar", null), prefs.getString("background", null), System.currentTimeMillis(),
    )

    /**
     * putString with null removes that key, so profile() then reads the image as null.
     */
    fun save(name: String, avatarBase64: String?, backgroundBase64: String?) =
        prefs.edit().putString("name", name).putString("avatar", avatarBase64).putString("background", backgroundBase64).apply()
}
