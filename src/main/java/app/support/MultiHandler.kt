/*
 * Serves several unrelated roles from one class: mType picks the role and mData holds the state
 * that role reads. The roles are a Retrofit callback that resumes a coroutine continuation, a
 * lock-guarded map of view states keyed by tag id, a template lookup, and a list of extension
 * handlers run around view binding. The others are a cached settings file reader, an application
 * metadata reader, and an analytics front end that stores user properties and queues events. Most
 * methods cast mData to the type their role expects, so a caller must only use methods that match
 * the constructor it used, or a ClassCastException follows.
 */
package app.support

import analytics.Analytics
import analytics.EventDispatcher
import analytics.events.AnalyticsEvent
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import androidx.collection.ArrayMap
import com.superhearing.soundamplifier.App
import crashlytics.common.CommonUtils
import crashlytics.persistence.FileStore
import div.extension.DivExtensionHandler
import div.model.DivBase
import div.model.DivData
import div.model.DivExtension
import div.state.DivViewState
import div.tag.DivDataTag
import div.view.DivView
import inject.Provider
import java.io.File
import java.io.FileInputStream
import json.JsonTemplate
import json.expressions.ExpressionResolver
import json.templates.TemplateProvider
import kotlinx.coroutines.CancellableContinuation
import logging.SdkLog
import omid.DeviceCategory
import omid.OutputDeviceStatus
import omid.utils.JsonUtils
import omid.utils.OutputDeviceTracker
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import transport.inject.Factory
import transport.persistence.SchemaManager

// mType tells which role this instance plays and what mData holds.
class MultiHandler : Callback<Any?>, Provider, TemplateProvider, Factory {
    /**
     * Role code set by each constructor: 0 settings file, 2 lazy value, 3 extension handlers, 6
     * metadata bundle, 7 view state map, 10 analytics; the two-argument constructor accepts any
     * code the caller gives.
     */
    @JvmField
    val mType: Int
    /**
     * Holds the role's state; its runtime type must match what the called method casts it to.
     */
    @JvmField
    val mData: Any?

    constructor(data: Any?, type: Int) {
        mType = type
        mData = data
    }

    /**
     * The initializer runs at most once, on the first get() call, and its result is reused
     * afterwards.
     */
    constructor(init: () -> Any?) {
        mType = 2
        mData = lazy(init)
    }

    constructor() {
        mType = 7
        mData = LinkedHashMap<Any, Any>()
    }

    constructor(extensionHandlers: ArrayList<*>) {
        mType = 3
        mData = extensionHandlers
    }

    constructor(app: App) {
        mType = 10
        mData = Analytics(app)
    }

    constructor(context: Context) {
        mType = 6
        // Reads the manifest meta-data; an app without any gets Bundle.EMPTY, so later key lookups
        // never see a null bundle.
        val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        mData = metaData ?: Bundle.EMPTY
    }

    constructor(fileStore: FileStore) {
        mType = 0
        // Only the file path is computed here; nothing is read until loadCachedSettings.
        mData = File(fileStore.rootDir, "com.crashlytics.settings.json")
    }

    /**
     * Returns null when the key is absent, so callers can tell an unset flag apart from an
     * explicit false.
     */
    fun getFirebaseSessionsEnabled(): Boolean? {
        val metaData = mData as Bundle
        return if (metaData.containsKey("firebase_sessions_enabled")) {
            metaData.getBoolean("firebase_sessions_enabled")
        } else null
    }

    /**
     * Completes the suspended coroutine with the error, so the awaiting caller sees t thrown.
     */
    override fun onFailure(call: Call<Any?>, t: Throwable) {
        (mData as CancellableContinuation<Any?>).resumeWith(Result.failure(t))
    }

    /**
     * Resumes with the whole Response, so HTTP error statuses that Retrofit reports through
     * onResponse still arrive as success and the caller must check them.
     */
    override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
        (mData as CancellableContinuation<Any?>).resumeWith(Result.success(response))
    }

    /**
     * Looks up only: an unknown tag id yields null and nothing is added. A found state gets its
     * items replaced by divData's items, or an empty list when divData is null, and is then
     * refreshed.
     */
    fun getViewState(tag: DivDataTag, divData: DivData?): DivViewState? {
        val map = mData as LinkedHashMap<*, *>
        // Locking the map makes the lookup and update atomic against getOrCreateViewState running
        // on other threads.
        return synchronized(map) {
            val state = map[tag.id] as DivViewState?
            if (state != null) {
                state.items = divData?.items ?: emptyList()
                state.refresh()
            }
            state
        }
    }

    /**
     * Works like getViewState, except that a missing id first gets a new DivViewState stored under
     * it, so the result is never null; a second call with the same tag returns the same instance.
     */
    fun getOrCreateViewState(tag: DivDataTag, divData: DivData?): DivViewState {
        val map = mData as LinkedHashMap<String, Any?>
        return synchronized(map) {
            val id = tag.id
            var entry = map[id]
            if (entry == null) {
                entry = DivViewState()
                map[id] = entry
            }
            val state = entry as DivViewState
            state.items = divData?.items ?: emptyList()
            state.refresh()
            state
        }
    }

    /**
     * A name with no template gives null rather than an exception.
     */
    override fun get(s: String): JsonTemplate? {
        return (mData as ArrayMap<String, Any?>).getOrDefault(s, null) as JsonTemplate?
    }

    override fun createDivExtension(s: String, o: JSONObject): JsonTemplate = super.createDivExtension(s, o)

    /**
     * Needs the div to declare at least one extension and at least one handler to be registered; a
     * null extension list counts as empty.
     */
    fun hasExtensions(div: DivBase): Boolean {
        val collection = div.getExtensions() as Collection<DivExtension>?
        return !collection.isNullOrEmpty() && !(mData as ArrayList<*>).isEmpty()
    }

    fun beforeBindView(divView: DivView, resolver: ExpressionResolver, view: View, div: DivBase) {
        // Skips the handler scan when either side is empty.
        if (!hasExtensions(div)) return
        // Each handler whose matches accepts div is called, in list order, so several handlers may
        // act on one view.
        for (handler in mData as ArrayList<DivExtensionHandler>) {
            if (handler.matches(div)) {
                handler.beforeBindView(divView, resolver, view, div)
            }
        }
    }

    fun bindView(divView: DivView, resolver: ExpressionResolver, view: View, div: DivBase) {
        if (!hasExtensions(div)) return
        for (handler in mData as ArrayList<DivExtensionHandler>) {
            if (handler.matches(div)) {
                handler.bindView(divView, resolver, view, div)
            }
        }
    }

    fun unbindView(divView: DivView, resolver: ExpressionResolver, view: View, div: DivBase) {
        if (!hasExtensions(div)) return
        for (handler in mData as ArrayList<DivExtensionHandler>) {
            if (handler.matches(div)) {
                handler.unbindView(divView, resolver, view, div)
            }
        }
    }

    /**
     * Returns the parsed JSON from the settings file, or null when the file is missing, unreadable
     * or not valid JSON; every failure is logged, not thrown.
     */
    fun loadCachedSettings(): JSONObject? {
        var stream: FileInputStream? = null
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Checking for cached settings...", null)
        }

        try {
            val settingsFile = mData as File
            if (settingsFile.exists()) {
                stream = FileInputStream(settingsFile)
                val jsonString = CommonUtils.streamToString(stream)
                return JSONObject(jsonString)
            }

            if (Log.isLoggable(TAG, Log.VERBOSE)) {
                Log.v(TAG, "Settings file does not exist.", null)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to fetch cached settings", e)
        } finally {
            // The stream is handed to closeOrLog on every path, including the return right after
            // parsing.
            CommonUtils.closeOrLog(stream, "Error while closing settings cache file.")
        }

        return null
    }

    /**
     * Sets noOutputDevice to true only when the UI mode is television and the tracker status is
     * NOT_DETECTED; for example, a phone in normal mode maps to MOBILE, its status is replaced by
     * UNKNOWN, and the flag is false.
     */
    fun buildOutputInfo(view: View): JSONObject {
        val obj = JsonUtils.createJsonObject(0, 0, 0, 0)

        val status = OutputDeviceTracker.currentStatus // get output info
        val uiModeManager: UiModeManager? = com.google.android.play.core.appupdate.d_2.e

        // A missing UiModeManager, or any mode other than normal or television, falls to OTHER.
        val deviceCategory: DeviceCategory = if (uiModeManager != null)
            when (uiModeManager.currentModeType) {
                Configuration.UI_MODE_TYPE_NORMAL -> DeviceCategory.MOBILE
                Configuration.UI_MODE_TYPE_TELEVISION -> DeviceCategory.CTV
                else -> DeviceCategory.OTHER
            }
        else DeviceCategory.OTHER

        // Outside the CTV category the tracked status is ignored.
        val outputStatus = if (deviceCategory != DeviceCategory.CTV) {
            OutputDeviceStatus.UNKNOWN
        }
        else {
            status
        }

        val outputDeviceMissed = when (outputStatus) {
            OutputDeviceStatus.NOT_DETECTED -> true
            else -> false
        }

        // If put fails, the error is logged and the object is returned without the key.
        try {
            obj.put("noOutputDevice", outputDeviceMissed)
        } catch (e: JSONException) {
            SdkLog.error("Error with setting output device status", e)
        }

        return obj
    }

    /**
     * Stores value.toString() under "blytics_user." plus name, so name "plan" gives the key
     * "blytics_user.plan", then passes the same text to every listener; a null value is stored as
     * the text "null", and apply writes asynchronously.
     */
    fun setUserProperty(value: Any?, name: String) {
        val analytics = mData as Analytics
        val storage = analytics.storage
        storage.preferences.edit().putString("blytics_user.$name", value.toString()).apply()
        for (listener in analytics.listeners) {
            listener.onUserProperty(name, value.toString())
        }
    }

    /**
     * Creates the dispatcher on first use, then posts the event as a message with what = 1, or
     * keeps it in pendingMessages while the dispatcher has no Handler yet.
     */
    fun enqueueEvent(event: AnalyticsEvent) {
        val analytics = mData as Analytics
        // init possible null value
        if (analytics.dispatcher == null) analytics.dispatcher = EventDispatcher(analytics)

        // send a copy of the event, or queue it until the handler exists
        val dispatcher = analytics.dispatcher!!
        val copy = AnalyticsEvent(event)
        // The handler check and the append to the pending list happen under one lock on the
        // dispatcher, so code that also locks it sees either the sent message or the queued one.
        synchronized(dispatcher) {
            val message: Message = Message().apply {
                what = 1
                obj = copy
            }
            val handler: Handler? = dispatcher.handler
            if (handler != null) {
                handler.sendMessage(message)
            } else {
                dispatcher.pendingMessages.add(message)
            }
        }
    }

    // Type 2 hands out the lazy value; otherwise builds the event store schema manager.
    override fun get(): Any? {
        return when (mType) {
            // Lazy computes the value on the first call and returns the cached value after that.
            2 -> (mData as Lazy<*>).value
            else -> {
                // Any other code expects mData to be a NotificationParams wrapping a Context, and
                // a new SchemaManager is built on each call.
                val context = (mData as NotificationParams).mData as Context
                SchemaManager(context, "com.google.android.datatransport.events", SchemaManager.SCHEMA_VERSION)
            }
        }
    }

    companion object {
        /**
         * Tag for the isLoggable checks and log lines in loadCachedSettings.
         */
        private const val TAG = "FirebaseCrashlytics"

        /**
         * Shared static slot; nothing in this class assigns it.
         */
        @JvmField
        var instance: MultiHandler? = null
    }
}
