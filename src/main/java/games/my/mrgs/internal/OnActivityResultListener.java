/*
 * Receives an activity's result: the request code it was started with, its result code and any
 * returned data.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface OnActivityResultListener {
    void onActivityResult(@NonNull Activity activity, int requestCode, int resultCode, @Nullable Intent data);
}
