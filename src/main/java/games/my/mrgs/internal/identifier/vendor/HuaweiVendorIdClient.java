/*
 * Fetches the ODID from the HMS OpenDevice client and caches it per client. On its first
 * successful call getInfo runs fetchOdidBlocking, which hands an OdidCallable to a private
 * single-thread executor. That callable polls the HMS Task until it finishes, while the caller
 * blocks on the FutureTask for at most 15 seconds. The resulting id is kept as a HuaweiVendorInfo,
 * and getId and hasId read that snapshot, returning null and false until then.
 */
package games.my.mrgs.internal.identifier.vendor;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.opendevice.OpenDevice;
import com.huawei.hms.support.api.opendevice.OdidResult;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class HuaweiVendorIdClient implements IdClient {
	/**
	 * Created lazily by getClient with double-checked locking, and volatile so the unlocked read
	 * sees a fully constructed client.
	 */
	private static volatile IdClient instance;
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();
	@Nullable
	private volatile Info info = null;

	@VisibleForTesting
	public HuaweiVendorIdClient() {
	}

	@NonNull
	public static IdClient getClient() {
		IdClient localInstance = instance;
		if (localInstance == null) {
			synchronized (HuaweiVendorIdClient.class) {
				localInstance = instance;
				if (localInstance == null) instance = localInstance = new HuaweiVendorIdClient();
			}
		}
		return localInstance;
	}

	@VisibleForTesting
	public String fetchOdidBlocking(@NonNull Context context) throws Exception {
		final Task<OdidResult> task = OpenDevice.getOpenDeviceClient(context).getOdid();

		// Wrapping the callable in a FutureTask lets the caller time out and cancel that single
		// poll.
		final FutureTask<OdidResult> futureTask = new FutureTask<>(new OdidCallable(task));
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
					// If this throws, including a TimeoutException after 15 seconds, nothing is
					// stored and the next getInfo call fetches again.
					final String id = fetchOdidBlocking(context);
					this.info = info = new HuaweiVendorInfo(id);
				}
			}
		}
		return info;
	}

	public static final class OdidCallable implements Callable<OdidResult> {
		@NonNull
		public final Task<OdidResult> odidTask;

		public OdidCallable(@NonNull Task<OdidResult> odidTask) {
			this.odidTask = odidTask;
		}

		@Override
		public OdidResult call() throws Exception {
			while (!odidTask.isComplete()) {
				Thread.sleep(500);
			}
			// Only a successful Task yields a result, and getResult is not reached otherwise.
			if (odidTask.isSuccessful()) {
				return odidTask.getResult();
			} else {
				// With no recorded exception an IllegalStateException is thrown, so a failed Task
				// never hands a null result on to getId.
				final Exception e = odidTask.getException();
				if (e != null) throw e;
				else throw new IllegalStateException();
			}
		}
	}

	public static final class HuaweiVendorInfo implements Info {
		@Nullable
		public final String vendorId;

		public HuaweiVendorInfo(@Nullable String vendorId) {
			this.vendorId = vendorId;
		}

		@Override
		@Nullable
		public String getId() {
			return vendorId;
		}

		@Override
		public boolean isLimitAdTrackingEnabled() {
			// No tracking flag is fetched for this id, so it always reports false, as toString
			// also shows.
			return false;
		}

		@NonNull
		@Override
		public String toString() {
			return "HuaweiVendor.Info{" +
					"vendorId='" + vendorId + '\'' +
					", isLimitAdTrackingEnabled=" + isLimitAdTrackingEnabled() +
					'}';
		}
	}
}
