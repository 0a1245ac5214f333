/*
 * Checks TaskCompletionSource and Tasks. await blocks a worker thread until another thread sets
 * the result, and a completed source refuses a second result. whenAll stays incomplete until its
 * last task ends, then fails with the failing task's exception wrapped in ExecutionException.
 */
package app.tasks

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application: these tests need a main looper, not the app's start-up.
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TasksTest {

    @Test
    fun awaitReturnsTheResultSetOnAnotherThread() {
        val source = TaskCompletionSource<String>()
        val pool = Executors.newSingleThreadExecutor()
        try {
            // Tasks.await refuses the main thread, which is the test's thread under Robolectric.
            val awaited = pool.submit(Callable { Tasks.await(source.task) })
            // Gives the worker time to block in await before the result is set, so the wake-up
            // from another thread is what gets tested.
            Thread.sleep(50)
            source.setResult("done")
            // Waits at most 5 seconds, so a hang fails the test instead of stalling it.
            assertEquals("done", awaited.get(5, TimeUnit.SECONDS))
            assertTrue(source.task.isSuccessful)
            // The source is already complete, so trySetResult reports false.
            assertEquals(false, source.trySetResult("again"))
        } finally {
            // Interrupts the worker if it is still blocked in await.
            pool.shutdownNow()
        }
    }

    @Test
    fun whenAllFailsWhenOneTaskFails() {
        val ok = TaskCompletionSource<Int>()
        val failing = TaskCompletionSource<Int>()
        val all = Tasks.whenAll(listOf(ok.task, failing.task))
        ok.setResult(1)
        // One of two tasks has finished, so whenAll must still be pending.
        assertEquals(false, all.isComplete)
        failing.setException(IllegalStateException("broken"))
        assertTrue(all.isComplete)
        assertTrue(all.exception is ExecutionException)
        // The original exception is the cause, with its message intact.
        assertEquals("broken", all.exception!!.cause!!.message)
    }
}
