/*
 * Bundles a kind number and two untyped operands into a Runnable whose run() makes one call per
 * kind, so work can be queued and run later on whatever thread executes it. Most kinds cast both
 * operands and forward them to a single method. A few carry their own logic: sending a one-time
 * install ping and remembering it in shared preferences, checking which optional classes are on
 * the classpath and logging when that set changes, and handing a copied list to a manager.
 * Instances hold only their three fields, so any state lives in the operands and in shared
 * preferences.
 */
package com.applovin.exoplayer2.b

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView

import com.applovin.impl.sdk.AppLovinError
import com.applovin.impl.sdk.aa_2
import com.applovin.impl.sdk.ad_2
import com.applovin.impl.sdk.nativeAd.AppLovinNativeAdLoadListener
import com.applovin.impl.sdk.utils.ImageViewUtils
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinBidTokenCollectionListener
import com.applovin.sdk.AppLovinPostbackListener
import com.appsflyer.internal.AFi1aSDK
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.appevents.internal.AppEventsLoggerUtility
import com.facebook.internal.FetchedAppSettingsManager

import java.lang.ref.WeakReference
import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

/**
 * Runs one of several deferred calls, chosen by [kind], with [first] and [second] as its operands.
 */
class f0_2 (
    @JvmField val kind: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
) : Runnable {

    override fun run() {
        // Casts are unchecked here too. Any kind outside 0 to 28 falls to else, which expects a
        // Map.Entry in first.
        when (kind) {
            0 -> g_2.a_2.f(first as g_2.a_2?, second as com.applovin.exoplayer2.c.e_2?)
            1 -> com.applovin.exoplayer2.d.g_2.a_2.f(
                first as com.applovin.exoplayer2.d.g_2.a_2?,
                second as com.applovin.exoplayer2.d.g_2?
            )
            2 -> com.applovin.exoplayer2.l.w.a(
                first as com.applovin.exoplayer2.l.w?,
                second as com.applovin.exoplayer2.l.w.b_2?
            )
            3 -> com.applovin.exoplayer2.m.n_2.a_2.b(first as com.applovin.exoplayer2.m.n_2.a_2?, second as String?)
            4 -> com.applovin.impl.adview.activity.b.a_2.g(first as com.applovin.impl.adview.p_2?, second as Runnable?)
            5 -> com.applovin.impl.adview.activity.b.f_2.u(
                first as com.applovin.impl.adview.activity.b.f_2?,
                second as String?
            )
            6 -> com.applovin.impl.adview.b_2.s(first as com.applovin.impl.adview.b_2?, second as WebView?)
            7 -> com.applovin.impl.mediation.d.a_2.c(
                first as com.applovin.impl.mediation.d.a_2?,
                second as com.applovin.impl.mediation.b.f_2?
            )
            8 -> com.applovin.impl.mediation.d.f_2.i(first as com.applovin.impl.mediation.d.f_2?, second as MaxError?)
            9 -> com.applovin.impl.mediation.debugger.ui.b.a_2.b(
                first as com.applovin.impl.mediation.debugger.ui.b.a_2?,
                second as Context?
            )
            10 -> aa_2.a(first as aa_2?, second as MutableList<*>?)
            11 -> ad_2.b(first as ad_2?, second as WeakReference<*>?)
            12 -> com.applovin.impl.sdk.j_2.j(first as com.applovin.impl.sdk.j_2?, second as View?)
            13 -> com.applovin.impl.sdk.m_2.b(first as com.applovin.impl.sdk.m_2?, second as Activity?)
            14 -> com.applovin.impl.sdk.o_2.b(first as com.applovin.impl.sdk.o_2?, second as AppLovinBidTokenCollectionListener?)
            15 -> ImageViewUtils.b(first as Uri?, second as ImageView?)
            16 -> ImageViewUtils.c(first as ImageView?, second as Bitmap?)
            17 -> com.applovin.impl.sdk.utils.f_2.a(first as com.applovin.impl.sdk.utils.f_2?, second as Runnable?)
            18 -> com.applovin.impl.sdk.utils.l_2.R(first as AppLovinPostbackListener?, second as String?)
            19 -> com.applovin.impl.sdk.utils.l_2.n(first as AppLovinNativeAdLoadListener?, second as AppLovinError?)
            20 -> com.applovin.impl.sdk.utils.l_2.e(first as AppLovinAdDisplayListener?, second as AppLovinAd?)
            21 -> AFi1aSDK.e(first as AFi1aSDK?, second as Runnable?)
            22 -> (first as l2.e_2).a(second as AccessToken.a_2?)
            23 -> {
                // Both operands are cast to non-null types before any guard, so a null context or
                // id throws NullPointerException out of run().
                val context = first as Context
                val applicationId = second as String
                val sdk = FacebookSdk.a
                // The inner catch swallows every Exception, so only a Throwable that is not an
                // Exception reaches e3.a_2.a here; nothing runs when e3.a_2.b returns true.
                if (!e3.a_2.b(sdk)) {
                    try {
                        try {
                            var jsonObject: JSONObject? = null
                            val identifiers = com.facebook.internal.b_2.a_2.a(context)
                            val preferences = context.getSharedPreferences(
                                "com.facebook.sdk.attributionTracking",
                                Context.MODE_PRIVATE
                            )

                            // The key is per application, e.g. id 123 gives ping123, so each id is
                            // tracked separately in the same preferences file.
                            val pingKey = "ping$applicationId"
                            // 0 is the default and means no ping has been recorded for this id.
                            val lastPing = preferences.getLong(pingKey, 0L)
                            try {
                                // A JSONException while building the body is rethrown as
                                // FacebookException, which the catch below then swallows like any
                                // other Exception.
                                jsonObject = AppEventsLoggerUtility.a(
                                    AppEventsLoggerUtility.GraphAPIActivityType.MOBILE_INSTALL_EVENT,
                                    identifiers,
                                    com.facebook.appevents.h_2.a(context),
                                    FacebookSdk.g(context),
                                    context
                                )
                            } catch (e: JSONException) {
                                throw FacebookException(
                                    "An error occurred while publishing install.",
                                    e
                                )
                            }
                            // The request is built even when a ping is already recorded, but
                            // because || short-circuits, c() sends it only when lastPing is 0. The
                            // path is the id followed by /activities, e.g. 123/activities.
                            val graphRequest = GraphRequest.c_2.h(
                                null,
                                String.format("%s/activities", applicationId),
                                jsonObject,
                                null
                            )
                            // the ping is recorded only once and only when the request had no error
                            if (lastPing != 0L || graphRequest.c().c != null) {
                                return
                            }

                            val editor = preferences.edit()
                            // The current time is stored, so any later run sees a nonzero value
                            // and stops before sending again.
                            editor.putLong(pingKey, System.currentTimeMillis())
                            editor.apply()
                        } catch (e: Exception) {
                            // a failed install ping is dropped
                        }
                    } catch (th: Throwable) {
                        e3.a_2.a(sdk, th)
                    }
                }
            }
            24 -> (first as l2.q.b_2).a()
            25 -> {
                val context = first as Context
                val logger = second as com.facebook.appevents.i_2
                val bundle = Bundle()
                // Bit i is set when classNames[i] loads, so classNames and parameterNames must
                // keep the same length and order. E.g. only entries 0 and 9 found gives 1 + 512 =
                // 513.
                var kitEnableBitmask = 0
                val classNames = arrayOf<String>(
                    "com.facebook.core.Core",
                    "com.facebook.login.Login",
                    "com.facebook.share.Share",
                    "com.facebook.places.Places",
                    "com.facebook.messenger.Messenger",
                    "com.facebook.applinks.AppLinks",
                    "com.facebook.marketing.Marketing",
                    "com.facebook.gamingservices.GamingServices",
                    "com.facebook.all.All",
                    "com.android.billingclient.api.BillingClient",
                    "com.android.vending.billing.IInAppBillingService",
                )
                val parameterNames = arrayOf<String>(
                    "core_lib_included",
                    "login_lib_included",
                    "share_lib_included",
                    "places_lib_included",
                    "messenger_lib_included",
                    "applinks_lib_included",
                    "marketing_lib_included",
                    "gamingservices_lib_included",
                    "all_lib_included",
                    "billing_client_lib_included",
                    "billing_service_lib_included",
                )
                for (i in classNames.indices) {
                    try {
                        // Class.forName also initialises the class when it is found.
                        Class.forName(classNames[i])
                        bundle.putInt(parameterNames[i], 1)
                        kitEnableBitmask = kitEnableBitmask or (1 shl i)
                    } catch (e: ClassNotFoundException) {
                        // the kit is not bundled
                    }
                }

                val preferences = context
                    .getSharedPreferences("com.facebook.sdk.appEventPreferences", Context.MODE_PRIVATE)
                // Compared with a default of 0, so when no class is found on a fresh install
                // nothing is stored or logged; each change in the found set stores the new mask
                // and logs once.
                if (preferences.getInt("kitsBitmask", 0) != kitEnableBitmask) {
                    preferences.edit().putInt("kitsBitmask", kitEnableBitmask).apply()
                    // The bundle holds entries only for the classes found, each set to 1.
                    logger.f("fb_sdk_initialize", bundle)
                }
            }
            26 -> {
                val manager = first as s2.f_2
                val queryPurchaseHistoryRunnable = second as Runnable
                if (!e3.a_2.b(s2.f_2::class.java)) {
                    try {
                        // manager.r is copied into a new ArrayList, so d receives a snapshot
                        // rather than the collection itself.
                        val requests = ArrayList(manager.r)
                        manager.d(requests, queryPurchaseHistoryRunnable)
                    } catch (th: Throwable) {
                        e3.a_2.a(s2.f_2::class.java, th)
                    }
                }
            }
            27 -> {
                val queriedEvent = first as String
                val buttonText = second as String
                // An empty FloatArray is passed as the third argument.
                y2.f_2.a_2.c(
                    queriedEvent,
                    buttonText,
                    FloatArray(0)
                )
            }

            28 -> (first as FetchedAppSettingsManager.a_2).onSuccess()
            else -> {
                // first must be a Map.Entry whose key is a t5.b_2. The entry's value is never read.
                val entry = first as Map.Entry<*, *>
                // data may be null and is passed to the key's a() unchanged.
                val data = second as t5.a_2?
                (entry.key as t5.b_2).a(data)
            }
        }
    }
}
