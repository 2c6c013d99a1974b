/*
 * Runnable that, when run, reads the Google advertising id stored on DeviceImpl and delivers it to
 * the task's callback.
 */
package games.my.mrgs.internal;

public final class GoogleAdvertisingIdSuccess implements Runnable {
    private final GoogleAdvertisingIdTask task;

    public GoogleAdvertisingIdSuccess(GoogleAdvertisingIdTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.callback.onSuccess(task.deviceImpl.googleAdvertisingId);
    }
}
