/*
 * Bundles several unrelated callbacks behind one class: a settings-preference click, a component
 * factory, an upload success step, a player-event dispatcher, an event-store query and a
 * remote-config fetch continuation. Every method reads the same two untyped fields, owner and
 * payload, and casts them to what that callback needs, so each instance serves only the interface
 * its constructor arguments match. Only the one-argument invoke reads kind. The largest path,
 * apply, reads a batch of events and their metadata from SQLite and returns the events with the
 * metadata merged in.
 */
package app.callbacks

import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import androidx.preference.Preference
import com.applovin.exoplayer2.ak
import com.applovin.exoplayer2.am
import com.applovin.exoplayer2.an
import com.applovin.exoplayer2.l.p_2
import com.applovin.exoplayer2.m.o_2
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.internal.c_2
import com.zipoapps.premiumhelper.ui.preferences.common.OpenSettingsPreference
import com.zipoapps.premiumhelper.ui.settings.PHSettingsActivity
import components.ComponentContainer
import components.ComponentFactory
import java.util.Date
import libraryinfo.LibraryInfo
import libraryinfo.LibraryInfoComponent
import persistence.EventStore
import persistence.PersistedEvent
import persistence.PersistedEventValue
import priority.Priority
import remoteconfig.ThrottledFetchException
import sync.Guard
import transport.PrioritizedContext
import upload.Uploader

class DelegatingCallback(
    kind: Int,
    owner: Any?,
    payload: Any?
) : Preference.OnPreferenceClickListener, ComponentFactory, Continuation<Any?, Any?>, p_2.a_2, Guard.CriticalSection, EventStore.Function {

    // Selects the target called by invoke()
    val kind: Int
    val owner: Any?
    val payload: Any?

    public override fun onPreferenceClick(preference: Preference): Boolean {
        val openSettingsPreference = this.owner as OpenSettingsPreference
        val context = this.payload as Context
        val builder = com.zipoapps.premiumhelper.ui.settings.b_2.a_2()
        val themeName = openSettingsPreference.P
        // The theme name is copied into the builder only when it is set, so a null leaves the
        // builder's own value in place.
        if (themeName != null) {
            builder.a = themeName
        }
        val settings = builder.a()
        val intent = Intent(context, PHSettingsActivity::class.java)
        intent.putExtras(settings.a())
        context.startActivity(intent)
        // Always returns true, reporting the click as handled once the activity has been started.
        return true
    }

    public override fun create(container: ComponentContainer): Any? {
        val context = container.get(Context::class.java)
        // The value comes from running the payload extractor on the Context taken from the
        // container; owner supplies the first argument of LibraryInfo.
        val value = (this.payload as LibraryInfoComponent.Extractor).extract(context)
        return LibraryInfo(this.owner as String, value)
    }

    /**
     * Marks the payload events as sent through the uploader's event store; the null return carries
     * no result.
     */
    public override fun execute(): Any? {
        (this.owner as Uploader).eventStore.recordSuccess(this.payload as Iterable<*>)
        return null
    }

    public override fun invoke(target: Any?) {
        val listener = target as com.applovin.exoplayer2.a.b_2
        // Every branch passes owner, cast to b_2.a_2, to a static helper in a_2; kinds 3 to 7
        // differ only in payload type, and any other kind expects a String payload.
        when (this.kind) {
            3 -> com.applovin.exoplayer2.a.a_2.g(
                this.owner as com.applovin.exoplayer2.a.b_2.a_2,
                this.payload as ak,
                listener
            )

            4 -> com.applovin.exoplayer2.a.a_2.L(
                this.owner as com.applovin.exoplayer2.a.b_2.a_2,
                this.payload as o_2,
                listener
            )

            5 -> com.applovin.exoplayer2.a.a_2.G(
                this.owner as com.applovin.exoplayer2.a.b_2.a_2,
                this.payload as com.applovin.exoplayer2.c.e_2,
                listener
            )

            6 -> com.applovin.exoplayer2.a.a_2.W(
                this.owner as com.applovin.exoplayer2.a.b_2.a_2,
                this.payload as am,
                listener
            )

            7 -> com.applovin.exoplayer2.a.a_2.u(
                this.owner as com.applovin.exoplayer2.a.b_2.a_2,
                this.payload as an.a_2,
                listener
            )

            else -> com.applovin.exoplayer2.a.a_2.H(
                this.owner as com.applovin.exoplayer2.a.b_2.a_2,
                this.payload as String,
                listener
            )
        }
    }

    // Loads events for the context, tops them up from the other priorities, then attaches their stored metadata.
    public override fun apply(input: Any?): Any? {
        val database = input as SQLiteDatabase
        val eventStore = this.owner as EventStore
        val config = eventStore.config
        // The limit caps the whole result across all priorities, not just the first query.
        val limit = config.loadBatchSize()
        val transportContext = this.payload as PrioritizedContext
        val events = eventStore.loadEvents(database, transportContext, limit)

        // Tops up from the other priorities in enum declaration order. Example: a batch size of
        // 100 with 70 events at the context's own priority leaves 30 for the next priority; if
        // that priority yields 30, remaining becomes 0 and the loop stops.
        for (priority in Priority.values()) {
            if (priority != transportContext.priority) {
                val remaining = config.loadBatchSize() - events.size
                if (remaining <= 0) {
                    break
                } else {
                    // events must be a mutable list, because results are appended here and later
                    // replaced in place.
                    events.addAll(eventStore.loadEvents(
                        database,
                        transportContext.withPriority(priority),
                        remaining)
                    )
                }
            }
        }

        val metadataByEvent = HashMap<Long, MutableSet<EventStore.Metadata>>()
        // Builds a clause such as event_id IN (4,7,9) from the event ids, with a comma between ids
        // but none after the last.
        val sb = StringBuilder("event_id IN (")
        for (i in events.indices) {
            sb.append(events[i].id)
            if (i < events.size - 1) {
                sb.append(',')
            }
        }
        sb.append(')')
        val cursor = database.query(
            "event_metadata",
            arrayOf("event_id", "name", "value"),
            sb.toString(),
            null, null, null, null
        )
        try {
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)
                // Groups metadata rows by event id, creating each set the first time its id
                // appears.
                var set = metadataByEvent[eventId]
                if (set == null) {
                    set = HashSet()
                    metadataByEvent[eventId] = set
                }
                set.add(
                    EventStore.Metadata(
                        cursor.getString(1),
                        cursor.getString(2)
                    )
                )
            }
        } finally {
            // Closing in finally releases the cursor even if reading a row throws.
            cursor.close()
        }

        // Replaces entries in place through the iterator so the list keeps its order; events with
        // no metadata rows stay as they were.
        val listIterator = events.listIterator()
        while (listIterator.hasNext()) {
            val event = listIterator.next() as PersistedEvent
            if (!metadataByEvent.containsKey(event.id)) {
                continue
            }
            val eventBuilder = event.event.toBuilder()
            for (metadata in metadataByEvent[event.id]!!) {
                eventBuilder.addMetadata(metadata.name, metadata.value)
            }
            // Builds a new persisted event with the same id and context, wrapping an event that
            // now carries the metadata.
            listIterator.set(PersistedEventValue(event.id, event.transportContext, eventBuilder.build()))
        }
        return events
    }

    override fun then(task: Task<Any?>): Any {
        val fetchHandler = this.owner as c_2
        val fetchTime = this.payload as Date
        // On success, the status and the fetch time are written together while holding the lock on
        // metadata.b.
        if (task.isSuccessful) {
            val metadata = fetchHandler.h
            synchronized(metadata.b) {
                metadata.a.edit().putInt("last_fetch_status", -1).putLong("last_fetch_time_in_millis", fetchTime.time).apply()
            }
        } else {
            val exception = task.exception
            // A failed task with no exception changes nothing; a throttled failure calls g, and
            // any other failure calls f.
            if (exception != null) {
                if (exception is ThrottledFetchException) {
                    fetchHandler.h.g()
                } else {
                    fetchHandler.h.f()
                }
            }
        }
        // Returns the task itself, so the continuation's result is the original task.
        return task
    }

    init {
        this.kind = kind
        this.owner = owner
        this.payload = payload
    }

}
