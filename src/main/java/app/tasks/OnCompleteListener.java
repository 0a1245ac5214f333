package app.tasks;

/**
 * Called with a task once it has finished, whatever the outcome.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
