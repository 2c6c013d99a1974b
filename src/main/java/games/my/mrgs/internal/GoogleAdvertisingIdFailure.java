/*
 * Runnable posted to the UI thread by GoogleAdvertisingIdTask to pass an exception from the id
 * lookup to that task's callback.
 */
package games.my.mrgs.internal;

public final class GoogleAdvertisingIdFailure implements Runnable {
    private final GoogleAdvertisingIdTask task;
    private final Exception exception;

    public GoogleAdvertisingIdFailure(GoogleAdvertisingIdTask task, Exception exception) {
        this.task = task;
        this.exception = exception;
    }

    @Override
    public void run() {
        task.callback.onFailure(exception);
    }
}
