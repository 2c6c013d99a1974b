/*
 * Queues HTTP requests and sends them one at a time from a single low-priority worker thread,
 * reporting each outcome to a delegate. Callers add requests to a shared buffer, either at the
 * back or at the front, and sendNow also wakes the worker at once. The worker must be started with
 * run(), which also sets the delegate, client and helpers that the other methods use. Each pass
 * moves the whole buffer into runningRequests and sends them in order. Persistent requests that
 * fail are put back for a later pass. Pending requests are written to storage on pause and read
 * back, ahead of anything queued, when the worker starts.
 */
package games.my.mrgs.internal;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HostSwapInterceptor;
import games.my.mrgs.internal.api.HttpLoggingInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.api.MRGServiceApiImpl;

import games.my.mrgs.internal.api.RequestStorage;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.api.RetryRequestInterceptor;
import games.my.mrgs.internal.auth.AuthCenterImpl;
import games.my.mrgs.internal.auth.AuthHeaderProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.TransferUtils;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class TransferManager {

    /**
     * Set by each call to run(). It is not null-checked, so the upload callbacks need run() to
     * have been called first.
     */
    @Nullable
    private static MRGSTransferManager.MRGSTransferManagerDelegate _delegate;
    /**
     * Longest wait, in seconds, between two send passes when nothing signals the worker.
     */
    private static final int SEND_INTERVAL_S = 5;
    private static final int DEFAULT_CONNECT_TIMEOUT = 30;
    private static final int DEFAULT_READ_TIMEOUT = 30;
    /**
     * How many seconds after onPause the worker keeps sending before it stops to wait for
     * onResume.
     */
    private static final int BACKGROUND_SENDING_TIME_S = 15;

    private static Thread thread;
    private static ReentrantLock lock;
    /**
     * Signalled by sendNow to cut the worker's wait short. It is null until run() creates it
     * together with lock.
     */
    private static Condition sendNowCondition;

    /**
     * Requests waiting for the next pass. Every access locks on the list itself, because callers,
     * background tasks and the worker all touch it.
     */
    private static final List<HttpRequest> _sendingBuffer = new ArrayList<>();
    /**
     * Requests taken for the current pass. The head stays here until it has been answered, so a
     * save during a pass still includes it.
     */
    private static final LinkedBlockingQueue<HttpRequest> runningRequests = new LinkedBlockingQueue<>();

    @Nullable private static MRGServiceApi serviceApi;
    @Nullable private static RestClient client;
    @Nullable private static MetricsCenter metrics;
    @Nullable private static Tracker tracker;
    @NonNull private static final RequestStorage storage = new RequestStorage();

    /**
     * Volatile because lifecycle calls write it while the worker thread reads it.
     */
    private static volatile boolean _isPause;
    private static long _pauseStartTimestamp;

    /**
     * Queues the insert on a background thread, so the request reaches the front of the buffer a
     * little later, not before this returns. A null request is dropped.
     */
    public static void addRequestFirst(final HttpRequest request) {
        if (null != request) {
            MRGSThreadUtil.invokeInBackground(() -> insertRequestFirst(request));
        }
    }

    public static void addRequestToBuffer(final HttpRequest request) {
        if (null != request) {
            MRGSThreadUtil.invokeInBackground(() -> appendRequestToBuffer(request));
        }
    }

    /**
     * Builds the shared client once, using double-checked locking on the class. The interceptors
     * are registered in this order: retry, host swap, auth header, logging.
     */
    @NonNull
    public static RestClient getClient() {
        if (null == client) {
            synchronized (TransferManager.class) {
                if (null == client) {
                    final String appId = MRGSApplication.getInstance().getAppId();
                    final String appSecret = MRGSApplication.getInstance().getAppSecret();
                    final MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
                    final AuthCenterImpl authCenter = new AuthCenterImpl(appId, appSecret, host);
                    client = new RestClient.Builder()
                            .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                            .readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
                            .addInterceptor(new RetryRequestInterceptor())
                            .addInterceptor(new HostSwapInterceptor())
                            .addInterceptor(new AuthHeaderProvider(authCenter))
                            .addInterceptor(new HttpLoggingInterceptor())
                            .build();
                }
            }
        }

        return client;
    }

    /**
     * A null or empty body counts as a failure even after a successful response. The first
     * argument is null because no request map is built here.
     */
    private static void handleLoadData(String data, MRGSMap params) {
        if (data == null || data.length() == 0) {
            _delegate.uploadFailed(null, "Load Data is null", params);
        } else {
            _delegate.uploadFinished(data, params);
        }
    }

    /**
     * Called on every run(). It rebuilds the service API and refreshes the metrics and tracker
     * references, but getClient keeps the existing client.
     */
    private static void init() {
        final String appId = MRGSApplication.getInstance().getAppId();
        final MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        client = getClient();
        serviceApi = new MRGServiceApiImpl(appId, host);
        metrics = MetricsCenter.getInstance();
        tracker = Tracker.getInstance();
    }

    private static void appendRequestToBuffer(final HttpRequest request) {
        synchronized (_sendingBuffer) {
            _sendingBuffer.add(request);
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }
    }

    private static void insertRequestFirst(final HttpRequest request) {
        synchronized (_sendingBuffer) {
            _sendingBuffer.add(0, request);
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }
    }

    /**
     * Unlike addRequestFirst, the insert happens synchronously, so the request is already at the
     * front before the worker is woken.
     */
    public static void sendNow(@NonNull HttpRequest request) {
        synchronized (_sendingBuffer) {
            _sendingBuffer.add(0, request);
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }

        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                // Before run() there is no lock or condition. The request then just waits in the
                // buffer for the first pass.
                if (lock != null && sendNowCondition != null) {
                    lock.lock();
                    sendNowCondition.signal();
                    lock.unlock();
                }
            }
        });

    }

    /**
     * Needs run() to have set metrics and tracker, which are dereferenced without a check. The
     * flushes come before the save, presumably so that any requests they add are persisted with
     * the rest.
     */
    public static void onPause() {
        _isPause = true;
        _pauseStartTimestamp = MRGS.timeUnix();
        metrics.flush();
        tracker.flush();

        saveSendingBuffer();
    }

    public static void onResume() {
        _isPause = false;
        _pauseStartTimestamp = 0;
    }

    /**
     * Stored requests are prepended so that they are sent before anything queued since start-up.
     */
    public static void openSendingBuffer() {
        synchronized (_sendingBuffer) {
            // add to front
            _sendingBuffer.addAll(0, storage.read());
        }
    }

    /**
     * Sends the request off the queue and bypasses the worker. It relies on client having been
     * built by getClient or run beforehand. The user callback runs first, then the delegate is
     * told.
     */
    public static void requestAsync(@NonNull final HttpRequest request, @NonNull final Callback userCallback) {
        Preconditions.checkNotNull(request, "HttpRequest cannot be null.");
        Preconditions.checkNotNull(userCallback, "Callback cannot be null.");

        final Callback wrapper = new Callback() {
            @Override
            public final void onFailure(@NonNull Call call, @NonNull IOException e) {
                userCallback.onFailure(call, e);

                final MRGSMap params = TransferUtils.toMRGSMap(request);
                _delegate.uploadFailed(params, e.getMessage(), (MRGSMap) params.get("params"));
            }

            @Override
            public final void onResponse(@NonNull Call call, @NonNull HttpResponse response) throws IOException {
                userCallback.onResponse(call, response);

                if (response.isSuccessful()) {
                    final MRGSMap params = TransferUtils.toMRGSMap(request);
                    handleLoadData(response.body(), (MRGSMap) params.get("params"));
                } else {
                    final MRGSMap params = TransferUtils.toMRGSMap(request);
                    _delegate.uploadFailed(params, response.message(), (MRGSMap) params.get("params"));
                }
            }
        };

        client.newCall(request).enqueue(wrapper);
    }

    /**
     * Makes a blocking call. On every path the request leaves runningRequests, either here on 200
     * or in the failure handler, and the sendData loop needs this to move past its head. An
     * IOException is reported with status -1.
     */
    private static void requestRestClient(final HttpRequest request, final FailureHandler failureHandler) {
        final HttpResponse response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            final MRGSTransferManager.MRGSTransferException exception = new MRGSTransferManager.MRGSTransferException("IOException url = " + request.url() + " message = " + e.getMessage());
            failureHandler.onRequestFailed(request, -1, exception);
            return;
        }

        final int code = response.code();
        final String data = response.body();
        // Integration check: the server answered; only a 200 counts as a successful request.
        MRGSIntegrationCheck.getInstance().atLeastOneNetworkRequestCompleted();

        if (code == HttpURLConnection.HTTP_OK) {
            runningRequests.remove(request);
            MRGSIntegrationCheck.getInstance().networkRequestCompletedSuccessfully();
            final MRGSMap params = TransferUtils.toMRGSMap(request);
            handleLoadData(data, (MRGSMap) params.get("params"));
        } else {
            MRGSLog.vp("request url = " + request.url());
            MRGSLog.vp("responseCode = " + code);
            MRGSLog.vp("response = " + data);
            final MRGSTransferManager.MRGSTransferException exception = new MRGSTransferManager.MRGSTransferException("ResponseCode = " + code + " url = " + request.url() + " response = " + response.message());
            failureHandler.onRequestFailed(request, code, exception);
        }
    }

    /**
     * Synchronized so that concurrent calls create only one worker thread. Later calls only
     * replace the delegate and re-run init().
     */
    public static synchronized void run(MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        _delegate = delegate;
        init();

        if (thread == null) {
            Runnable worker = new Runnable() {
                @Override
                public void run() {
                    openSendingBuffer();

                    // Each loop holds lock while sending, so a sendNow signal can only be
                    // delivered while the worker is waiting.
                    while (true) {
                        lock.lock();
                        try {
                            metrics.flushIfNeed();
                            tracker.flushIfNeed();

                            tryToSendData();
                            sendNowCondition.await(SEND_INTERVAL_S, TimeUnit.SECONDS);
                        } catch (InterruptedException unused) {
                            sendData();
                        } finally {
                            lock.unlock();
                        }
                    }
                }
            };

            thread = new Thread(
                    worker,
                    "MRGSTransferManagerThreadV2");

            // The lock is assigned before thread.start(), because the worker takes it on its first
            // loop.
            lock = new ReentrantLock();
            sendNowCondition = lock.newCondition();

            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();

            final MRGService service = MRGService.getInstance();
            if (service.isCrashReportEnabled()) {
                MRGSCrashReports.subscribe(thread);
            }
        }
    }

    /**
     * runningRequests goes first, then the buffer, to match send order. Requests caught mid-pass
     * are stored as well, and openSendingBuffer later puts them all back at the front in this
     * order.
     */
    private static void saveSendingBuffer() {
        if (MRGService.getInstance().isInitialized()) {
            MRGSThreadUtil.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (_sendingBuffer) {
                            int size = _sendingBuffer.size() + runningRequests.size();
                            List<HttpRequest> persistentQueue = new ArrayList<>(size);
                            persistentQueue.addAll(runningRequests);
                            persistentQueue.addAll(_sendingBuffer);
                            storage.write(persistentQueue);
                        }
                    } catch (final Throwable e) {
                        // Failures are logged and swallowed, so a save error never reaches the
                        // caller's thread.
                        Log.e("MRGService", e.getMessage(), e);
                    }
                }
            });
        }
    }

    private static void tryToSendData() {
        // Sends when not paused, or while the pause is younger than 15 seconds. For example, if
        // paused at t=100, a pass at t=110 sends (10 < 15), while one at t=115 does not.
        if (!_isPause || (_isPause && MRGS.timeUnix() - _pauseStartTimestamp < BACKGROUND_SENDING_TIME_S)) {
            sendData();
        }
    }

    private static void sendData() {

        // dateChange runs on every pass, even when there is nothing to send.
        final MRGSApplicationImpl applicationImpl = (MRGSApplicationImpl) MRGSApplication.getInstance();
        applicationImpl.dateChange();

        final boolean empty;
        synchronized (_sendingBuffer) {
            empty = _sendingBuffer.isEmpty();
        }
        if (!empty) {
            // With no reachability the buffer is left untouched, to be tried again on a later
            // pass.
            if (MRGSDevice.getInstance().getReachability() > 0) {
                final FailureHandler failureHandler = new FailureHandler() {
                    @Override
                    public void onRequestFailed(HttpRequest request, int statusCode, MRGSTransferManager.MRGSTransferException exception) {
                        MRGSLog.vp("exception = " + exception.getLocalizedMessage());
                        runningRequests.remove(request);

                        // Only persistent requests are re-queued, and never after a 400 or 404. An
                        // IOException's -1 does qualify. They go to the back of the buffer and are
                        // not retried until the next pass.
                        if (request.persistent() && statusCode != HttpURLConnection.HTTP_BAD_REQUEST && statusCode != HttpURLConnection.HTTP_NOT_FOUND) {
                            synchronized (_sendingBuffer) {
                                _sendingBuffer.add(request);
                            }
                        }
                        final MRGSMap params = TransferUtils.toMRGSMap(request);
                        _delegate.uploadFailed(params, exception.getMessage(), (MRGSMap) params.get("params"));
                    }
                };

                synchronized (_sendingBuffer) {
                    // Nulls are stripped before the move, because LinkedBlockingQueue rejects null
                    // elements.
                    _sendingBuffer.removeAll(Collections.singleton(null));
                    runningRequests.addAll(_sendingBuffer);
                    _sendingBuffer.clear();
                }

                // Peeks rather than polls, so the request stays in runningRequests while in
                // flight. Each requestRestClient call removes it, which is what lets the loop
                // advance.
                for (; ; ) {
                    final HttpRequest request = runningRequests.peek();
                    if (null == request) { // null if empty
                        break;
                    }
                    requestRestClient(request, failureHandler); // request head of queue, must be removed from queue
                }
            } else {
                MRGSLog.function();
                MRGSLog.vp("can`t send, no internet connection");
            }
        }

        // While paused, the buffer is saved again after each pass. That keeps storage in step with
        // requests re-queued after failure.
        if (_isPause) {
            saveSendingBuffer();
        }
    }

    @Nullable
    public static MRGServiceApi serviceApi() {
        return serviceApi;
    }

    /**
     * statusCode is the HTTP response code, or -1 when the call threw an IOException.
     */
    public interface FailureHandler {
        void onRequestFailed(HttpRequest request, int statusCode, MRGSTransferManager.MRGSTransferException exception);
    }
}
