/*
 * Runnable posted by GoogleAdvertisingIdTask when a needed class is missing; it reports the error
 * to the task's callback as a ClassNotFoundException that keeps the message and cause.
 */
package games.my.mrgs.internal;

public final class GoogleAdvertisingIdNotFound implements Runnable {
    private final GoogleAdvertisingIdTask task;
    private final NoClassDefFoundError error;

    public GoogleAdvertisingIdNotFound(GoogleAdvertisingIdTask task, NoClassDefFoundError error) {
        this.task = task;
        this.error = error;
    }

    @Override
    public void run() {
        task.callback.onFailure(new ClassNotFoundException(error.getMessage(), error.getCause()));
    }
}
