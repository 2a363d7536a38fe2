/*
 * Checks notification-route messages. decode reads UTF-8 bytes with a strict JsonReader, checks
 * each field's token type, and rejects any repeated key. It then passes the grant fields to grant,
 * which checks their values. grant can also be called directly with a JSONObject, and both paths
 * use id for the route. decode returns null when the message's grant is JSON null, and throws on
 * any other deviation.
 */
package com.belrilin.lansender

import android.util.JsonReader
import android.util.JsonToken
import org.json.JSONObject
import java.io.StringReader

object ReminderProtocol {
    private val uuid = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")

    /**
     * Accepts only the lowercase, hyphenated 8-4-4-4-12 hex form; uppercase hex fails the regex.
     */
    fun id(value: String): Boolean = uuid.matches(value) && value != "00000000-0000-0000-0000-000000000000"

    /**
     * now is in epoch seconds; with now = 1000, expires must fall in 1001..2679400.
     */
    fun grant(value: JSONObject, now: Long = System.currentTimeMillis() / 1000): ReminderGrant {
        // The keys must be exactly these three, in any order; a missing or extra key fails here.
        require(value.keys().asSequence().toSet() == setOf("route", "bearer", "expires"))
        val g = ReminderGrant(value.getString("route"), value.getString("bearer"), value.getLong("expires"))
        // Expiry must lie in the future and at most 31 days ahead.
        require(id(g.route) && Regex("[A-Za-z0-9_-]{43}").matches(g.bearer) &&
            g.expires > now && g.expires <= now + 2678400L)
        return g
    }

    fun decode(bytes: ByteArray): ReminderGrant? {
        // The size cap runs before any decoding, so oversized input is never parsed.
        require(bytes.size <= 1024)
        val text = String(bytes, Charsets.UTF_8)
        // Invalid UTF-8 decodes with replacement characters and does not re-encode to the same
        // bytes, so it fails here; banning backslashes means no escapes, so every string is read
        // exactly as written.
        require('\\' !in text && text.toByteArray(Charsets.UTF_8).contentEquals(bytes))
        return JsonReader(StringReader(text)).run {
            isLenient = false
            val names = mutableSetOf<String>()
            var type: String? = null
            var major: String? = null
            var grant: ReminderGrant? = null
            beginObject()
            while (hasNext()) {
                val name = nextName()
                // add returns false for a name already seen, so a duplicate top-level key fails.
                require(names.add(name))
                // NUMBER tokens read with nextString keep their literal text, so major must be
                // written exactly as 2; 2.0 or 2e0 fail the final check.
                when (name) {
                    "type" -> { require(peek() == JsonToken.STRING); type = nextString() }
                    "major" -> { require(peek() == JsonToken.NUMBER); major = nextString() }
                    "grant" -> {
                        // A null grant leaves grant unset, so the whole call returns null.
                        if (peek() == JsonToken.NULL) nextNull() else {
                            val g = JSONObject()
                            beginObject()
                            while (hasNext()) {
                                val field = nextName()
                                // Duplicate keys inside the grant object are caught here, because
                                // the JSONObject already holds any earlier value.
                                require(!g.has(field))
                                // expires must be 1 to 12 digits with no leading zero, so 0, 007
                                // and 1.5 fail before toLong runs.
                                when (field) {
                                    "route", "bearer" -> { require(peek() == JsonToken.STRING); g.put(field, nextString()) }
                                    "expires" -> { require(peek() == JsonToken.NUMBER); val raw = nextString(); require(Regex("[1-9][0-9]{0,11}").matches(raw)); g.put(field, raw.toLong()) }
                                    else -> error("Unexpected grant field")
                                }
                            }
                            endObject()
                            // Fields that passed the type checks still go through grant's key-set,
                            // route, bearer and expiry checks.
                            grant = grant(g)
                        }
                    }
                    else -> error("Unexpected route field")
                }
            }
            endObject()
            // END_DOCUMENT rejects any trailing content, and the name-set comparison requires all
            // three top-level keys to be present.
            require(peek() == JsonToken.END_DOCUMENT && names == setOf("type", "major", "grant") &&
                type == "NOTIFY_ROUTE" && major == "2")
            grant
        }
    }
}
