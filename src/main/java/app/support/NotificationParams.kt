/*
 * Wraps one value in mData and reads it according to the caller's role. Most often that value is a
 * Bundle of push notification data, read through getParam, which also tries the long
 * "gcm.notification." form of a key. Helpers built on getParam parse ints, longs, JSON arrays,
 * light and vibration settings and localized strings from it. Other roles treat mData as a JSON
 * encoder config, a route set, a JSON element map, an analytics connector, a continuation
 * completed by a Task, a settings URL, or an ad wrapper whose callback hears about video
 * completion. The companion object strips key prefixes, checks the notification flag, and builds
 * query parameters and headers for a settings HTTP GET request.
 */
package app.support

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import com.android.billingclient.api.q_2
import com.facebook.ads.MediaView
import com.facebook.ads.MediaViewListener
import com.google.android.gms.ads.mediation.MediationNativeAdCallback
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import crashlytics.analytics.AnalyticsEventLogger
import crashlytics.common.InstallIds
import crashlytics.logging.Logger
import crashlytics.network.HttpGetRequest
import encoders.JsonEncoderConfig
import encoders.JsonObjectEncoderContext
import java.io.IOException
import java.io.StringWriter
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.MissingFormatArgumentException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import measurement.AnalyticsConnector
import mediation.FacebookNativeAd
import okhttp3.Route
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import playcore.ObjectProvider
import playcore.internal.InstanceHolder
import transport.inject.Factory

class NotificationParams : ObjectProvider, OnCompleteListener<Any?>, MediaViewListener, Factory, AnalyticsEventLogger {

    /**
     * Holds whichever value the caller's role needs; methods that cast it throw ClassCastException
     * if it holds something else.
     */
    @JvmField
    var mData: Any? = null

    constructor(data: Any?) {
        mData = data
    }

    /**
     * Rejects null and stores a copy, so later changes to the caller's bundle are not seen here.
     */
    constructor(bundle: Bundle?) {
        if (bundle == null) {
            throw NullPointerException("data")
        } else {
            mData = Bundle(bundle)
        }
    }

    // 13 holds a set of routes, anything else a map of JSON elements
    constructor(type: Int) {
        // For example, NotificationParams(13) gives an empty route set for removeRoute, and any
        // other number gives an empty map for putElement and toJsonMap.
        when (type) {
            13 -> mData = LinkedHashSet<Route>()
            else -> mData = LinkedHashMap<String, JsonElement>()
        }
    }

    /**
     * Leaves mData null, so a value must be assigned before calling any method that casts it.
     */
    constructor()

    /**
     * True for "1" or for "true" in any letter case; a missing key reads as false.
     */
    fun getBoolean(key: String): Boolean {
        val value = getParam(key)
        return "1" == value || java.lang.Boolean.parseBoolean(value)
    }

    /**
     * Returns null for a missing, empty or non-numeric value; "12" gives 12, while "12a" logs a
     * warning with the prefix-stripped key and gives null.
     */
    fun getInteger(key: String): Int? {
        val param = getParam(key)
        if (!TextUtils.isEmpty(param)) {
            try {
                return Integer.parseInt(param)
            } catch (e: NumberFormatException) {
                val strippedKey = stripNotificationPrefix(key)
                Log.w("NotificationParams", "Couldn't parse value of $strippedKey($param) into an int")
            }
        }
        return null
    }

    /**
     * Follows the same rule as getInteger, but parses a long from the event time key.
     */
    fun getEventTime(): Long? {
        val param = getParam("gcm.n.event_time")
        if (!TextUtils.isEmpty(param)) {
            try {
                return java.lang.Long.parseLong(param)
            } catch (e: NumberFormatException) {
                val strippedKey = stripNotificationPrefix("gcm.n.event_time")
                Log.w("NotificationParams", "Couldn't parse value of $strippedKey($param) into a long")
            }
        }
        return null
    }

    /**
     * Expects a JSON array of exactly three items, a color string and then two ints; ["#FF0000",
     * 100, 200] gives the packed color int, 100 and 200. A wrong length, an unparseable color or a
     * color equal to Color.BLACK logs a warning and returns null.
     */
    fun getLightSettings(): IntArray? {
        val jsonArray = getJsonArray("gcm.n.light_settings") ?: return null
        val settings = IntArray(3)

        try {
            if (jsonArray.length() != 3) {
                throw JSONException("lightSettings don't have all three fields")
            } else {
                val color = Color.parseColor(jsonArray.optString(0))
                if (color == Color.BLACK) {
                    throw IllegalArgumentException("Transparent color is invalid")
                } else {
                    settings[0] = color
                    // optInt yields 0 for an item that is not a number.
                    settings[1] = jsonArray.optInt(1)
                    settings[2] = jsonArray.optInt(2)
                    return settings
                }
            }
        } catch (e: JSONException) {
            Log.w(
                "NotificationParams", "LightSettings is invalid: " + jsonArray + ". Skipping setting LightSettings"
            )
        } catch (e: IllegalArgumentException) {
            Log.w(
                "NotificationParams", "LightSettings is invalid: " + jsonArray + ". " + e.message + ". Skipping setting LightSettings"
            )
        }

        return null
    }

    /**
     * Reads key plus "_loc_args" as a JSON array and turns each item into a string; returns null
     * when that value is missing, empty or malformed.
     */
    fun getLocalizedArgs(key: String): Array<String>? {
        val jsonArray = getJsonArray("${key}_loc_args") ?: return null
        val arraySize = jsonArray.length()
        val args = arrayOfNulls<String>(arraySize)

        for (index in 0 until arraySize) {
            args[index] = jsonArray.optString(index)
        }

        // The loop filled every slot, so no null remains despite arrayOfNulls.
        @Suppress("UNCHECKED_CAST")
        return args as Array<String>
    }

    fun getLocalizationKey(key: String): String? {
        return getParam("${key}_loc_key")
    }

    /**
     * The literal value wins. If it is empty, the "_loc_key" is resolved as a string resource in
     * packageName and formatted with any "_loc_args". Returns null when there is no key, no matching
     * resource, or too few arguments.
     */
    fun getLocalizedString(packageName: String, resources: Resources, key: String): String? {
        val param = getParam(key)
        if (!TextUtils.isEmpty(param)) {
            return param
        } else {
            val locKey = getLocalizationKey(key)
            if (TextUtils.isEmpty(locKey)) {
                return null
            } else {
                // getIdentifier returns 0 when no string resource of that name exists in
                // packageName.
                val identifier = resources.getIdentifier(locKey, "string", packageName)
                val result: String?
                if (identifier == 0) {
                    val strippedKey = stripNotificationPrefix("${key}_loc_key")
                    Log.w("NotificationParams", "$strippedKey resource not found: $key Default value will be used.")
                    result = null
                } else {
                    val args = getLocalizedArgs(key)
                    // Without an argument array the resource text is returned unformatted.
                    if (args == null) {
                        return resources.getString(identifier)
                    }

                    try {
                        // If the format needs more arguments than were given, the catch below
                        // makes the result null.
                        return resources.getString(identifier, *args)
                    } catch (e: MissingFormatArgumentException) {
                        val strippedKey = stripNotificationPrefix(key)
                        Log.w("NotificationParams", "Missing format argument for $strippedKey: ${args.contentToString() } Default value will be used." , e)
                        result = null
                    }
                }

                return result
            }
        }
    }

    // Falls back to the long "gcm.notification." form of a "gcm.n." key.
    fun getParam(key: String): String? {
        var lookupKey = key
        val bundle = mData as Bundle
        // Only a "gcm.n." key that is absent from the bundle is retried, so a missing
        // "gcm.n.title" becomes "gcm.notification.title"; if that is absent too, the original key
        // is restored.
        if (!bundle.containsKey(key) && key.startsWith("gcm.n.")) {
            lookupKey = if (!lookupKey.startsWith("gcm.n.")) lookupKey else lookupKey.replace("gcm.n.", "gcm.notification.")
            if (!bundle.containsKey(lookupKey)) {
                lookupKey = key
            }
        }
        // getString gives null when neither key form exists.
        return bundle.getString(lookupKey)
    }

    /**
     * Needs at least two timings: "[100,200,300]" gives [100, 200, 300], while "[100]" or an empty
     * array logs a warning and returns null; items that are not numbers become 0 through optLong.
     */
    fun getVibrationPattern(): LongArray? {
        val jsonArray = getJsonArray("gcm.n.vibrate_timings") ?: return null

        try {
            if (jsonArray.length() <= 1) {
                throw JSONException("vibrateTimings have invalid length")
            } else {
                val arraySize = jsonArray.length()
                val pattern = LongArray(arraySize)

                for (index in 0 until arraySize) {
                    pattern[index] = jsonArray.optLong(index)
                }

                return pattern
            }
        } catch (e: JSONException) {
            Log.w(
                "NotificationParams", "User defined vibrateTimings is invalid: " + jsonArray + ". Skipping setting vibrateTimings."
            )
        } catch (e: NumberFormatException) {
            Log.w(
                "NotificationParams", "User defined vibrateTimings is invalid: " + jsonArray + ". Skipping setting vibrateTimings."
            )
        }

        return null
    }

    /**
     * Keeps only "from" and keys starting with "google.c.a.", removing every other key from a
     * copy; for example, {from, google.c.a.e, title} yields {from, google.c.a.e}, and mData itself
     * is unchanged.
     */
    fun withoutGoogleFields(): Bundle {
        val data = mData as Bundle
        val bundle = Bundle(data)
        val keys: Iterator<*> = data.keySet().iterator()

        // Keys are read from the original while removal happens on the copy, so the removals do
        // not disturb the iteration.
        while (keys.hasNext()) {
            val key = keys.next() as String
            if (!key.startsWith("google.c.a.") && key != "from") {
                bundle.remove(key)
            }
        }

        return bundle
    }

    /**
     * Encodes value as JSON using the object encoders, value encoders, fallback encoder and null
     * handling of the config held in mData.
     */
    fun toJson(value: Any?): String {
        val writer = StringWriter()
        try {
            val config = mData as JsonEncoderConfig
            val context = JsonObjectEncoderContext(
                writer, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNullValues
            )
            context.add(value)
            // Closing the context and flushing its writer push buffered output into writer before
            // it is read.
            context.close()
            context.jsonWriter.flush()
        } catch (e: IOException) {
            // whatever was written so far is returned
        }
        return writer.toString()
    }

    /**
     * Synchronized on this instance, so concurrent removals from the set are serialized.
     */
    @Synchronized
    fun removeRoute(route: Route) {
        (mData as LinkedHashSet<Route>).remove(route)
    }

    /**
     * Forwards video completion to the mediation callback when one is set; the other MediaView
     * events below are ignored.
     */
    override fun onComplete(view: MediaView) {
        val callback: MediationNativeAdCallback? = (mData as FacebookNativeAd).nativeAdCallback
        callback?.onVideoComplete()
    }

    override fun onEnterFullscreen(view: MediaView?) {}

    override fun onExitFullscreen(view: MediaView?) {}

    override fun onFullscreenBackground(view: MediaView?) {}

    override fun onFullscreenForeground(view: MediaView?) {}

    override fun onPause(view: MediaView?) {}

    override fun onPlay(view: MediaView?) {}

    override fun onVolumeChange(view: MediaView?, volume: Float) {}

    /**
     * Sends every bundle with the same fixed origin and event name strings.
     */
    override fun logEvent(bundle: Bundle) {
        (mData as AnalyticsConnector).logEvent("clx", "_ae", bundle)
    }

    /**
     * Builds a JsonObject from the element map that putElement fills.
     */
    fun toJsonMap(): JsonObject = JsonObject(mData as LinkedHashMap<String, JsonElement>)

    /**
     * Returns mData as it is, whatever its type.
     */
    override fun get(): Any? = mData

    /**
     * When code is 200 to 203, the body is parsed and returned, or null is returned after two
     * error logs if it is not valid JSON; a code such as 404 skips parsing, logs a failure naming
     * the URL held in mData, and returns null.
     */
    fun parseSettingsResponse(response: q_2): JSONObject? {
        val code = response.a
        val logger = Logger.instance
        logger.debug("Settings response code was: $code")
        val url = mData as String
        if (!(code != 200 && code != 201 && code != 202 && code != 203)) {
            val body = response.b as String
            return try {
                JSONObject(body)
            } catch (e: Exception) {
                logger.error("Failed to parse settings JSON from $url", e)
                logger.error("Settings response $body", null)
                null
            }

        }
        val message = "Settings request failed; (status: $code) from $url"
        // The error line is written only when the logger allows the error level.
        if (logger.canLog(Log.ERROR)) {
            Log.e("FirebaseCrashlytics", message, null)
        }
        return null
    }

    /**
     * Builds a new object from the held instance's Context on every call, so callers do not share
     * one.
     */
    override fun provide(): Any {
        val context: Context = ((mData as InstanceHolder).instance as com.google.android.play.core.appupdate.g_2).a
        return com.google.android.play.core.appupdate.l_2(context)
    }

    /**
     * Bridges a Task into a coroutine: an exception resumes it with failure, a cancelled task
     * cancels the continuation, and otherwise the task result resumes it.
     */
    override fun onComplete(task: Task<Any?>) {
        val exception = task.exception
        val continuation = mData as CancellableContinuation<Any?>
        if (exception == null) {
            if (task.isCanceled) {
                continuation.cancel(null)
            } else {
                continuation.resumeWith(Result.success(task.result))
            }
        } else {
            continuation.resumeWith(Result.failure(exception))
        }
    }

    /**
     * Returns null for a missing or empty value and also for malformed JSON, which is logged with
     * the prefix-stripped key.
     */
    fun getJsonArray(key: String): JSONArray? {
        val param = getParam(key)

        if (TextUtils.isEmpty(param)) {
            return null
        } else {
            try { return JSONArray(param) } catch (e: JSONException) {
                val strippedKey = stripNotificationPrefix(key)
                Log.w("NotificationParams", "Malformed JSON for key $strippedKey: $param, falling back to default")
            }
        }

        return null
    }

    /**
     * Returns the element previously stored under key, or null if there was none.
     */
    fun putElement(key: String, element: JsonElement): JsonElement? =
        (mData as LinkedHashMap<String, JsonElement>).put(key, element)

    companion object {
        // "gcm.n.title" becomes "title", since 6 is the length of "gcm.n."; other keys come back
        // unchanged.
        @JvmStatic
        fun stripNotificationPrefix(key: String): String = if (key.startsWith("gcm.n.")) key.substring(6) else key

        @JvmStatic
        fun hasNotificationFlag(bundle: Bundle): Boolean {
            val shortForm = bundle.getString("gcm.n.e")
            val longForm = bundle.getString("gcm.n.e".replace("gcm.n.", "gcm.notification."))
            return "1" == shortForm || "1" == longForm
        }

        @JvmStatic
        fun buildQueryParams(settings: SettingsRequest): HashMap<String, String?> {
            val queryParams = HashMap<String, String?>()
            queryParams["build_version"] = settings.buildVersion
            queryParams["display_version"] = settings.displayVersion
            queryParams["source"] = settings.source.toString()
            val instanceId = settings.instanceId
            if (!TextUtils.isEmpty(instanceId)) {
                queryParams["instance"] = instanceId
            }
            return queryParams
        }

        @JvmStatic
        fun putHeader(request: HttpGetRequest, name: String, value: String?) {
            if (value != null) {
                request.headers[name] = value
            }
        }

        @JvmStatic
        fun addSettingsHeaders(request: HttpGetRequest, settings: SettingsRequest) {
            putHeader(request, "X-CRASHLYTICS-GOOGLE-APP-ID", settings.googleAppId)
            putHeader(request, "X-CRASHLYTICS-API-CLIENT-TYPE", "android")
            putHeader(request, "X-CRASHLYTICS-API-CLIENT-VERSION", "19.0.3")
            putHeader(request, "Accept", "application/json")
            putHeader(request, "X-CRASHLYTICS-DEVICE-MODEL", settings.deviceModel)
            putHeader(request, "X-CRASHLYTICS-OS-BUILD-VERSION", settings.osBuildVersion)
            putHeader(request, "X-CRASHLYTICS-OS-DISPLAY-VERSION", settings.osDisplayVersion)
            // The installation id header takes its value from the provider's current install ids.
            val ids = settings.installIdProvider.getInstallIds() as InstallIds
            putHeader(request, "X-CRASHLYTICS-INSTALLATION-ID", ids.installId)
        }
    }
}
