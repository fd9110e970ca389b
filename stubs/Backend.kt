// Test stand-in for the app's own backend at baseUrl (https://api.example), kept in memory.
package stubs

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object Backend {
    val rows = ConcurrentHashMap<String, JSONArray>()
    val info = ConcurrentHashMap<String, JSONObject>()

    /** Answers (status, text) for a request to record/start|upload|delete/<uid> or user/info/<uid>. */
    fun answer(method: String, path: String, body: String): Pair<Int, String> {
        val uid = path.substringAfterLast('/')
        if (uid.isEmpty()) {
            return 400 to "no uid"
        }
        when ("$method ${path.substringBeforeLast('/')}") {
            // 1 + the largest "i" of the uid's rows, "0" when it has none
            "GET /record/start" -> {
                val stored = rows[uid] ?: return 200 to "0"
                return 200 to (0 until stored.length()).maxOf { stored.getJSONObject(it).getString("i").toLong() + 1 }.toString()
            }
            "POST /record/upload" -> {
                val posted = JSONArray(body)
                val stored = rows.getOrPut(uid) { JSONArray() }
                for (i in 0 until posted.length()) {
                    stored.put(posted.getJSONObject(i))
                }
            }
            "POST /user/info" -> info[uid] = JSONObject(body)
            "GET /record/delete" -> {
                rows.remove(uid)
                info.remove(uid)
            }
            else -> return 404 to "not found"
        }
        return 200 to "ok"
    }
}
