/*
 * Builds GDPR agreement events and sends them in the background through GDPREventSender, keeping
 * undelivered events in EventStorage so that resendUnsentEvents can retry them. While the MRGS
 * service is not initialized, accepted-agreement events are stored instead of sent. Before each
 * send they are completed with the device open UDID. Every send result rewrites the stored list:
 * the event is removed, and put back only when sending failed.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.statistics.events.AcceptedAgreementEvent;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.gdpr.internal.statistics.events.OpenAgreementEvent;
import games.my.mrgs.internal.MRGSIDCache;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GDPREventManager implements EventManager {

    private static final String TAG = "MRGSGDPR.EventManager";
    private static final String UNKNOWN_APPLICATION = "Unknown MRGS Application";

    @NonNull
    private final GDPREventSender eventSender;
    @NonNull
    private final EventStorage storage;

    public GDPREventManager() {
        this(new GDPREventSender(), new EventStorage(MRGService.getAppContext()));
    }

    public GDPREventManager(@NonNull GDPREventSender eventSender, @NonNull EventStorage storage) {
        this.eventSender = eventSender;
        this.storage = storage;
    }

    @Override
    public void resendUnsentEvents() {
        MRGSThreadUtil.invokeInBackground(() -> resendStoredEvents());
    }

    private void resendStoredEvents() {
        synchronized (this) {
            ArrayList<Event> events = storage.load();
            // Stored events are resent only once per manager instance
            if (!events.isEmpty() && !unsentEventsResent.getAndSet(true)) {
                for (Event event : events) {
                    // Accepted-agreement events go back through the UDID lookup so that their post
                    // parameters are filled before sending; events with other actions are sent as
                    // stored.
                    if (AcceptedAgreementEvent.ACTION.equals(event.getAction())) {
                        sendAcceptAgreementEvent(event);
                    } else {
                        sendEvent(event);
                    }
                }
            }
        }
    }

    private final AtomicBoolean unsentEventsResent = new AtomicBoolean(false);

    @Override
    public void sendAcceptAgreementEvent(@NonNull String appId,
                                         int version,
                                         @NonNull String country,
                                         boolean sendEmail) {
        String userAgent = MRGSApplication.getInstance().getApplicationBundleName();
        // The fallback applies only to the User-Agent header; the appName parameter below reads
        // the bundle name again without it.
        if (MRGSStringUtils.isEmpty(userAgent)) userAgent = UNKNOWN_APPLICATION;
        // The event carries dialog fixed at 1, sendEmail as 1 or 0, the current Unix time, and the
        // cached GDPR hash, or a newly generated one when none is cached.
        Event event = AcceptedAgreementEvent.builder()
                .withAppId(appId)
                .withAppName(MRGSApplication.getInstance().getApplicationBundleName())
                .withAppVersion(MRGSApplication.getInstance().getApplicationVersion())
                .withAgreementVersion(version)
                .withCountry(country)
                .withDialog(1)
                .withHash(MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash()))
                .withLanguage(Locale.getDefault().getLanguage())
                .withSendEmail(sendEmail ? 1 : 0)
                .withTime(MRGS.timeUnix())
                .withUserAgent(userAgent)
                .build();
        // Before initialization the event is not sent at all; it waits in storage until
        // resendUnsentEvents picks it up.
        if (MRGService.getInstance().isInitialized()) {
            sendAcceptAgreementEvent(event);
        } else {
            Log.d(TAG, "sendUserAcceptedAgreement skipped, " +
                    "cause MRGS is not initialized so we send the event later.");
            // Loading, removing any matching copy, appending and saving means repeated acceptances
            // before initialization replace the earlier event instead of adding another, as long
            // as removeEvent finds it.
            ArrayList<Event> events = storage.load();
            EventStorage.removeEvent(events, event);
            events.add(event);
            storage.save(events);
        }
    }

    @Override
    public void sendOpenAgreementEvent(@NonNull String appId, int version) {
        Event event = OpenAgreementEvent.builder()
                .withAppId(appId)
                .withAgreementVersion(version)
                .withHash(MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash()))
                .build();
        Log.d(TAG, "sendOpenAgreement: " + event);
        sendEvent(event);
    }

    private void sendAcceptAgreementEvent(@NonNull final Event event) {
        // The UDID arrives through a callback, so the send happens when the device lookup
        // completes rather than before this method returns. The same value fills both the idfa and
        // the openUDID post parameters.
        MRGSDevice.getInstance().getOpenUDID(openUDID -> {
            Event modifiedEvent = AcceptedAgreementEvent.builder(event)
                    .withIdfa(openUDID)
                    .withOpenUdid(openUDID)
                    .build();
            Log.d(TAG, "sendUserAcceptedAgreement: " + event);
            sendEvent(modifiedEvent);
        });
    }

    private void sendEvent(@NonNull Event event) {
        MRGSThreadUtil.invokeInBackground(() -> eventSender.sendEvent(event, result -> {
            // The callback reloads storage instead of reusing an earlier list, so it saves against
            // the latest stored state. After a successful send, the event is simply dropped.
            ArrayList<Event> events = storage.load();
            EventStorage.removeEvent(events, event);
            if (!result) {
                // Keep the event so it is resent later
                events.add(event);
            }
            storage.save(events);
        }));
    }
}
