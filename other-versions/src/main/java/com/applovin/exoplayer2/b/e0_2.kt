/*
 * Packs a kind number and two untyped operands into a Runnable, so a call can be queued now and
 * run later on whatever thread executes it. run() switches on kind, casts first and second to the
 * types that branch expects, and hands them on; most branches are a single forwarding call. The
 * object keeps no mutable state of its own, so the only ordering rule is that the operands already
 * have the right types when run() is reached. A few branches carry their own logic: storing a
 * string setting, sending an app event, wrapping a Runnable with completion and failure callbacks,
 * and recording an application login.
 */
package com.applovin.exoplayer2.b

import android.adservices.topics.GetTopicsRequest
import android.content.Context
import android.hardware.SensorEvent
import android.view.MotionEvent
import android.webkit.WebView

import com.applovin.impl.mediation.ads.MaxAdViewImpl
import com.applovin.impl.sdk.aa_2
import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdImpl
import com.applovin.sdk.AppLovinAdDisplayListener
import com.appsflyer.internal.AFi1dSDK
import com.appsflyer.internal.AFi1nSDK
import com.facebook.appevents.AppEvent
import com.facebook.appevents.ondeviceprocessing.RemoteServiceWrapper
import com.ironsource.mediationsdk.ads.nativead.LevelPlayNativeAd
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.testSuite.TestSuiteActivity
import com.ironsource.yc
import com.unity3d.services.ads.gmascar.managers.BiddingBaseManager
import com.unity3d.services.store.core.api.Store

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSMetrics
import games.my.mrgs.MRGService
import games.my.mrgs.internal.logger.MRGSFileLogger

import java.io.Serializable
import java.util.logging.LogRecord

/**
 * Runs one of several deferred calls, chosen by [kind], with [first] and [second] as its operands.
 */
class e0_2(
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
) : Runnable {

    /**
     * The key is stored in second and the value in first, which is the order case 13 reads them back in.
     */
    constructor(key: String?, value: Serializable?, kind: Int) : this(kind, value, key)

    /**
     * kind is never validated; any value other than 0 to 21 falls to else, which expects an
     * MRGSFileLogger in first.
     */
    override fun run() {
        // Each branch casts first and second without checking, so a value of the wrong type throws
        // ClassCastException when run, not when this object is built.
        when (kind) {
            0 -> g_2.a_2.b(first as g_2.a_2?, second as String?)
            1 -> com.applovin.exoplayer2.m.n_2.a_2.d(
                first as com.applovin.exoplayer2.m.n_2.a_2?,
                second as Exception?
            )
            2 -> com.applovin.impl.adview.activity.b.e_2.o(
                first as com.applovin.impl.adview.activity.b.e_2?,
                second as String?
            )
            3 -> com.applovin.impl.adview.b_2.l(first as com.applovin.impl.adview.b_2?, second as MotionEvent?)
            4 -> MaxAdViewImpl.k(first as MaxAdViewImpl?, second as com.applovin.impl.mediation.b.b_2?)
            5 -> com.applovin.impl.sdk.a.b_2.c(first as com.applovin.impl.sdk.a.b_2?, second as WebView?)
            6 -> aa_2.d(first as aa_2?, second as GetTopicsRequest?)
            7 -> com.applovin.impl.sdk.m_2.a(first as com.applovin.impl.sdk.m_2?, second as String?)
            8 -> com.applovin.impl.sdk.nativeAd.e_2.c(
                first as com.applovin.impl.sdk.nativeAd.e_2?,
                second as AppLovinNativeAdImpl?
            )
            9 -> com.applovin.impl.sdk.u.a(first as com.applovin.impl.sdk.u?, second as Long?)
            10 -> com.applovin.impl.sdk.utils.l_2.t(first as AppLovinAdDisplayListener?, second as String?)
            11 -> AFi1dSDK.a(first as AFi1dSDK?, second as SensorEvent?)
            12 -> AFi1nSDK.a(first as AFi1nSDK?, second as Context?)
            13 -> {
                // second is read as the key and first as the value, matching the secondary
                // constructor; putString with a null value removes the key under the
                // SharedPreferences contract.
                val key = second as String?
                val value = first as String?
                if (!e3.a_2.b(com.facebook.appevents.o_2::class.java)) {
                    try {
                        // a.b() runs first when the flag in d is false, and c is read only after
                        // that call; if c is still null the branch throws, which lands in the
                        // catch below.
                        if (!com.facebook.appevents.o_2.d.get()) {
                            com.facebook.appevents.o_2.a.b()
                        }
                        val preferences = com.facebook.appevents.o_2.c
                            ?: throw UninitializedPropertyAccessException(
                                "lateinit property sharedPreferences has not been initialized"
                            )
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background, so no write failure is reported here.
                        preferences.edit().putString(key, value).apply()
                    } catch (th: Throwable) {
                        e3.a_2.a(com.facebook.appevents.o_2::class.java, th)
                    }
                }
            }
            14 -> {
                val applicationId = second as String?
                val event = first as AppEvent?
                if (!e3.a_2.b(w2.a_2::class.java)) {
                    try {
                        // A Throwable from this conversion is caught by the outer handler and
                        // reported against w2.a_2, while one from the send is reported against
                        // RemoteServiceWrapper.
                        val appEvents = y8.m_2.a(event)
                        if (!e3.a_2.b(RemoteServiceWrapper::class.java)) {
                            try {
                                RemoteServiceWrapper.a.b(
                                    RemoteServiceWrapper.EventType.CUSTOM_APP_EVENTS,
                                    applicationId,
                                    appEvents
                                )
                            } catch (th: Throwable) {
                                e3.a_2.a(RemoteServiceWrapper::class.java, th)
                            }
                        }
                    } catch (th: Throwable) {
                        e3.a_2.a(w2.a_2::class.java, th)
                    }
                }
            }
            15 -> {
                // The cast to a non-null Runnable sits outside the try, so a null first throws
                // NullPointerException straight out of run().
                val runnable = first as Runnable
                val callback = second as n5.i_2.b_2?
                try {
                    // An Exception from the runnable goes to n(e); one thrown by m(null) lands in
                    // the same catch, so n can run after m. Errors are not caught.
                    runnable.run()
                    (callback as n5.i_2.a).outer.m(null)
                } catch (e: Exception) {
                    (callback as n5.i_2.a).outer.n(e)
                }
            }
            16 -> {
                // When ad.c is null the click is dropped without any call.
                val ad = first as LevelPlayNativeAd
                val info = second as AdInfo?
                ad.c?.onAdClicked(ad, info)
            }
            17 -> {
                val host = first as yc
                val activity = second as TestSuiteActivity
                // host.d is added to host.c before host.c is added to the activity container.
                host.c?.addView(host.d)
                activity.container.addView(host.c)
            }
            18 -> BiddingBaseManager.b(first as BiddingBaseManager?, second as String?)
            19 -> Store.a(first as Int?, second as String?)
            20 -> (first as u7.i_2).onSuccess(second as w7.c_2?)
            21 -> {
                (first as games.my.mrgs.internal.x_2).let { service ->
                    val settings = second as games.my.mrgs.internal.e_2
                    // true when no application record was stored yet
                    val shouldReportOpen = synchronized(settings) {
                        // The lock on settings keeps the read and rewrite of the stored record
                        // together for runs that share this settings object, so two such runs
                        // cannot both find no record.
                        val now = q7.a_2.p()
                        val saved = q7.a_2.k("MRGServiceApplication", null)
                        if (saved != null) {
                            // For an existing record only applicationLoginTime is replaced; if
                            // e_2.i returns null nothing is written, yet the run still counts as a
                            // repeat visit.
                            val data = games.my.mrgs.internal.e_2.i(saved)
                            if (data != null) {
                                data.addObject("applicationLoginTime", now)
                                games.my.mrgs.internal.e_2.j(data)
                            }
                            false
                        } else {
                            val data = MRGSMap()
                            // The package name is looked up once and kept in settings.d; if the
                            // lookup throws, d stays as it was and the record is still written.
                            if (settings.d == null) {
                                try {
                                    settings.d = MRGService.getAppContext().packageName
                                } catch (th: Throwable) {
                                    MRGSLog.error("getPackageName", th)
                                }
                            }
                            data.addObject("applicationBundleIdentifier", settings.d)
                            // On a first run both times share one value, e.g. both 1000 when
                            // q7.a_2.p() returned 1000.
                            data.addObject("applicationRegisterTime", now)
                            data.addObject("applicationLoginTime", now)
                            games.my.mrgs.internal.e_2.j(data)
                            true
                        }
                    }
                    // Three outcomes: no stored record gives last argument 1; a record with n true
                    // gives 3, and compareAndSet flips n to false so only one run takes that path;
                    // otherwise 2.
                    if (shouldReportOpen) {
                        MRGSMetrics.addMetric(-1, 1, 0, 1)
                    } else if (service.n.compareAndSet(true, false)) {
                        MRGSMetrics.addMetric(-1, 1, 0, 3)
                    } else {
                        MRGSMetrics.addMetric(-1, 1, 0, 2)
                    }
                }
            }
            else -> {
                // record is passed to logger.b.log unchanged, null included.
                val logger = first as MRGSFileLogger
                val record = second as LogRecord?
                logger.b.log(record)
            }
        }
    }
}
