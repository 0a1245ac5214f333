package app.tasks;

/**
 * One object that hears all three outcomes of a task, as Tasks.attachListeners registers it.
 */
interface TaskCallbacks<TResult> extends OnSuccessListener<TResult>, OnFailureListener, OnCanceledListener {
}
