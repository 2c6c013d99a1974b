/*
 * Lists the supported store platforms, each with the lowercase name the SDK uses for it.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Store platform the game is built for.
 */
public enum MRGSPlatform {
    ANDROID("android"),
    HUAWEI("huawei");

    @NonNull
    public final String platformName;

    MRGSPlatform(@NonNull String platformName) {
        this.platformName = platformName;
    }
}
