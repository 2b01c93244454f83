/*
 * Adapts one object to several listener and provider interfaces. It stores two untyped references,
 * owner and payload, and casts them inside each method to the types that method needs. Each
 * callback passes its arguments and the cast references on to a static helper or a wrapped
 * listener. An instance therefore works only for the interface its constructor arguments were
 * chosen for, and calling another method throws ClassCastException. Only the one-argument invoke
 * reads kind.
 */
package app.callbacks

import android.database.Cursor
import androidx.preference.Preference
import com.applovin.exoplayer2.an
import com.applovin.exoplayer2.h.m_2
import com.applovin.exoplayer2.l.p_2
import com.monetization.ads.exo.metadata.Metadata
import com.yandex.mobile.ads.impl.bl0
import com.yandex.mobile.ads.impl.c5_2
import com.yandex.mobile.ads.impl.e5_2
import com.yandex.mobile.ads.impl.fr
import com.yandex.mobile.ads.impl.hp0
import com.yandex.mobile.ads.impl.i91
import com.yandex.mobile.ads.impl.mh0
import com.yandex.mobile.ads.impl.ua
import com.yandex.mobile.ads.impl.x50
import com.yandex.mobile.ads.impl.zu
import com.zipoapps.premiumhelper.ui.preferences.common.SafeClickPreference
import database.Database
import logging.Logger
import notifications.Notification
import notifications.Notifier
import provider.ValueProvider
import query.CursorQuery

class ClickOrDispatchCallback(
    kind: Int,
    owner: Any?,
    payload: Any?
) : Preference.OnPreferenceClickListener, ValueProvider, p_2.a_2, p_2.b_2, c5_2.a_2, bl0.b_2, bl0.a_2, Notifier.Listener {

    // Selects the target called by invoke()
    val kind: Int
    val owner: Any?
    val payload: Any?

    public override fun a() {
        // Takes no input of its own, so everything passed on comes from the constructor.
        e5_2.d(this.owner as e5_2, this.payload as mh0)
    }

    /**
     * Notifies owner first, then payload; if the first listener throws, the second is never
     * reached.
     */
    public override fun onNotify(notification: Notification) {
        (this.owner as Notifier.Listener).onNotify(notification)
        (this.payload as Notifier.Listener).onNotify(notification)
    }

    public override fun get(): Any? {
        val handle = this.owner as Database.Handle
        // The query runs against the owner handle, and its result must be a Cursor or the cast
        // fails.
        return (this.payload as CursorQuery).invoke(handle) as Cursor
    }

    public override fun onPreferenceClick(preference: Preference): Boolean {
        val safeClickPreference = (this.owner as SafeClickPreference)
        val clickListener = (this.payload as Preference.OnPreferenceClickListener)
        // O on the preference holds the time of the last accepted click in milliseconds. Example:
        // a last click at 10,000 and now 11,200 gives 1,200, which is below 1,500, so the click is
        // refused and O stays 10,000; at 11,600 the click is accepted.
        val sinceLastClick = System.currentTimeMillis() - safeClickPreference.O
        return if (sinceLastClick >= 1500) {
            // The timestamp is stored before delegating, so a click that arrives while the wrapped
            // listener runs is already measured against it.
            safeClickPreference.O = System.currentTimeMillis()
            Logger.INSTANCE.log("Preference click interval is ok, click allowed & lastClickTime updated.")
            clickListener.onPreferenceClick(safeClickPreference)
        } else {
            Logger.INSTANCE.log("Preference click is less than 1 seconds from the last click. Click denied.")
            false
        }
    }

    public override fun invoke(target: Any?) {
        // Kinds 6, 7 and 8 differ only in the payload type handed to zu; any kind not listed here
        // goes to the else branch and expects an fr payload.
        when (this.kind) {
            2 -> {
                val listener = target as com.applovin.exoplayer2.a.b_2
                com.applovin.exoplayer2.a.a_2.V(this.owner as com.applovin.exoplayer2.a.b_2.a_2, this.payload as m_2, listener)
            }
            6 -> {
                val listener = target as ua
                zu.i(this.owner as ua.a_2, this.payload as Metadata, listener)
            }
            7 -> {
                val listener = target as ua
                zu.R(this.owner as ua.a_2, this.payload as String, listener)
            }
            8 -> {
                val listener = target as ua
                zu.D(this.owner as ua.a_2, this.payload as hp0, listener)
            }
            else -> {
                val listener = target as ua
                zu.h(this.owner as ua.a_2, this.payload as fr, listener)
            }
        }
    }

    public override fun a(target: Any?, extra: x50) {
        val listener = target as ua
        // Unlike invoke, this method casts owner to zu itself rather than to ua.a_2.
        zu.r(this.owner as zu, this.payload as i91, listener, extra)
    }

    public override fun invoke(target: Any?, flags: com.applovin.exoplayer2.l.m_2) {
        val listener = target as com.applovin.exoplayer2.a.b_2
        // This two-argument form ignores kind.
        com.applovin.exoplayer2.a.a_2.q(this.owner as com.applovin.exoplayer2.a.a_2, this.payload as an, listener, flags)
    }

    init {
        this.kind = kind
        this.owner = owner
        this.payload = payload
    }

}
