/*
 * Builds an IllegalStateException whose message names the outcome of a completed task.
 */
package app.tasks;

public final class DuplicateTaskCompletionException extends IllegalStateException {
    /**
     * Returns the exception rather than throwing it, and an incomplete task yields a plain
     * IllegalStateException. A failed task reads "Complete with: failure" and keeps the exception
     * as its cause, while a success with result 5 reads "Complete with: result 5".
     */
    public static IllegalStateException createCompletionException(Task<?> task) {
        if (!task.isComplete()) {
            return new IllegalStateException("DuplicateTaskCompletionException can only be created from completed Task.");
        }
        final String status;
        Exception exception = task.getException();
        if (exception != null) {
            status = "failure";
        } else if (task.isSuccessful()) {
            status = "result ".concat(String.valueOf(task.getResult()));
        } else if (task.isCanceled()) {
            status = "cancellation";
        } else {
            status = "unknown issue";
        }
        return new DuplicateTaskCompletionException("Complete with: ".concat(status), exception);
    }

    private DuplicateTaskCompletionException(String message, Throwable cause) {
        super(message, cause);
    }
}
