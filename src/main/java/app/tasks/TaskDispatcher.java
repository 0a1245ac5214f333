/*
 * One step run against a task when ListenerQueue flushes it.
 */
package app.tasks;

interface TaskDispatcher<TResult> {

    void dispatch(Task task);
}
