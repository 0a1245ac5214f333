/*
 * Wraps one TaskImpl created with the source and lets the producer settle it; consumers get that
 * same instance from getTask.
 */
package app.tasks;

public class TaskCompletionSource<TResult> {
    private final TaskImpl task = new TaskImpl<>();

    public Task<TResult> getTask() {
        return this.task;
    }

    public void setResult(TResult result) {
        this.task.setResult(result);
    }

    public boolean trySetResult(TResult result) {
        return this.task.trySetResult(result);
    }

    public void setException(Exception exception) {
        this.task.setException(exception);
    }

    public boolean trySetException(Exception exception) {
        return this.task.trySetException(exception);
    }

}
