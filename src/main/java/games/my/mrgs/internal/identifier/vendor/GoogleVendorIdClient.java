/*
 * Obtains the Google app set ID and caches it for the client's lifetime. On its first success
 * getInfo calls fetchAppSetIdBlocking, which submits an AppSetIdCallable to this client's single
 * worker thread. The callable polls the Play services Task until it completes and returns its
 * result, while the caller waits for it with a time limit. The id is wrapped in a
 * GoogleVendorInfo, which getId and hasId read afterwards without fetching.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.tasks.Task;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class GoogleVendorIdClient implements IdClient {
	private static volatile IdClient instance;
	/**
	 * One worker thread per client runs the polling callables one at a time.
	 */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();
	@Nullable
	private volatile Info info = null;

	@VisibleForTesting
	public GoogleVendorIdClient() {
	}

	@NonNull
	public static IdClient getClient() {
		IdClient localInstance = instance;
		if (localInstance == null) {
			synchronized (GoogleVendorIdClient.class) {
				localInstance = instance;
				if (localInstance == null) instance = localInstance = new GoogleVendorIdClient();
			}
		}
		return localInstance;
	}

	@VisibleForTesting
	public String fetchAppSetIdBlocking(@NonNull Context context) throws Exception, NoClassDefFoundError {
		// The request is issued here on the calling thread, and the worker only waits for the
		// returned Task.
		final Task<AppSetIdInfo> task = AppSet.getClient(context).getAppSetIdInfo();

		final FutureTask<AppSetIdInfo> futureTask = new FutureTask<>(new AppSetIdCallable(task));
		executorService.submit(futureTask);
		// Waits at most 15 seconds, then throws TimeoutException; an exception from the callable
		// arrives wrapped in ExecutionException. The task is cancelled either way, so a timed-out
		// poll does not keep the worker thread.
		try {
			return futureTask.get(15, TimeUnit.SECONDS).getId();
		} finally {
			futureTask.cancel(true);
		}
	}

	@Override
	@Nullable
	public String getId() {
		final Info info = this.info;
		return info != null ? info.getId() : null;
	}

	@Override
	public boolean hasId() {
		final Info info = this.info;
		return info != null && info.getId() != null;
	}

	@Override
	public Info getInfo(@NonNull Context context) throws Exception, NoClassDefFoundError {
		MRGSLog.function();
		Info info = this.info;
		if (info == null) {
			synchronized (this) {
				info = this.info;
				if (info == null) {
					// Runs while holding this object's lock, so a concurrent caller may wait for
					// the whole fetch, up to the 15-second limit, and starts its own fetch if that
					// one failed.
					final String id = fetchAppSetIdBlocking(context);
					this.info = info = new GoogleVendorInfo(id);
				}
			}
		}
		return info;
	}

	public static final class AppSetIdCallable implements Callable<AppSetIdInfo> {
		@NonNull
		public final Task<AppSetIdInfo> appSetIdTask;

		public AppSetIdCallable(@NonNull Task<AppSetIdInfo> appSetIdTask) {
			this.appSetIdTask = appSetIdTask;
		}

		@Override
		public AppSetIdInfo call() throws Exception {
			// Checks every 500 ms, so the 15-second limit in fetchAppSetIdBlocking allows about 30
			// checks before the caller gives up.
			while (!appSetIdTask.isComplete()) {
				Thread.sleep(500);
			}
			if (appSetIdTask.isSuccessful()) {
				return appSetIdTask.getResult();
			} else {
				// A failed Task with no recorded exception still ends in an exception, so call
				// never returns null for a failed lookup.
				final Exception e = appSetIdTask.getException();
				if (e != null) throw e;
				else throw new IllegalStateException();
			}
		}
	}

	public static final class GoogleVendorInfo implements Info {
		@Nullable
		public final String vendorId;

		public GoogleVendorInfo(@Nullable String vendorId) {
			this.vendorId = vendorId;
		}

		@Override
		@Nullable
		public String getId() {
			return vendorId;
		}

		/**
		 * No flag is read for this id, so this always reports false.
		 */
		@Override
		public boolean isLimitAdTrackingEnabled() {
			return false;
		}

		@NonNull
		@Override
		public String toString() {
			return "GoogleVendor.Info{" +
					"vendorId='" + vendorId + '\'' +
					", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled() +
					'}';
		}
	}
}
