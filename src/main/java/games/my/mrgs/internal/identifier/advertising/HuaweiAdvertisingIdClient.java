/*
 * Fetches the Huawei Mobile Services advertising ID and limit-ad-tracking flag and keeps them for
 * the client's lifetime. The first getInfo call that succeeds stores a HuaweiAdvertisingInfo
 * snapshot and later calls return it. getId and hasId read that snapshot without any lookup, so
 * before it exists they give null and false.
 */
package games.my.mrgs.internal.identifier.advertising;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.identifier.IdClient;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class HuaweiAdvertisingIdClient implements IdClient {
	private static volatile IdClient instance;
	/**
	 * Written only inside the synchronized block of getInfo, and volatile so getId and hasId see
	 * it without taking the lock.
	 */
	@Nullable
	private volatile Info info = null;

	@VisibleForTesting
	public HuaweiAdvertisingIdClient() {
	}

	@NonNull
	public static IdClient getClient() {
		// Reading the volatile field once into a local avoids the lock after initialization, and
		// the second check inside the lock stops a duplicate client.
		IdClient localInstance = instance;
		if (localInstance == null) {
			synchronized (HuaweiAdvertisingIdClient.class) {
				localInstance = instance;
				if (localInstance == null) instance = localInstance = new HuaweiAdvertisingIdClient();
			}
		}
		return localInstance;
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
					// If getAdvertisingIdInfo throws, the assignment never happens, the exception
					// reaches the caller and the field stays null, so a later call retries.
					this.info = info = new HuaweiAdvertisingInfo(AdvertisingIdClient.getAdvertisingIdInfo(context));
				}
			}
		}
		return info;
	}

	public static final class HuaweiAdvertisingInfo implements Info {
		public final String advertisingId;
		public final boolean limitAdTrackingEnabled;

		public HuaweiAdvertisingInfo(@NonNull AdvertisingIdClient.Info info) {
			this.advertisingId = info.getId();
			this.limitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
		}

		@Override
		public String getId() {
			return advertisingId;
		}

		@Override
		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}

		@NonNull
		@Override
		public String toString() {
			return "HuaweiAdvertising.Info{" +
					"advertisingId='" + advertisingId + '\'' +
					", isLimitAdTrackingEnabled=" + limitAdTrackingEnabled +
					'}';
		}
	}
}
