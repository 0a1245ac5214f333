/*
 * Exposes a Job's outcome as a ListenableFuture: Future calls and listeners go to the underlying
 * SettableFuture. The value must be supplied through setResult before the job completes normally.
 * Cancelling the job cancels the future, and a failure sets the future's exception, using the
 * throwable's cause when it has one.
 */
package work

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Job
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.Future

/**
 * [ListenableFuture] that is cancelled or failed when its [Job] is cancelled or fails.
 */
class JobListenableFuture<R>(private val job: Job, private val underlying: SettableFuture<R> = SettableFuture.create()) : ListenableFuture<R>,
    Future<R> by underlying {

    init {
        job.invokeOnCompletion { throwable: Throwable? ->
            when (throwable) {
                // Normal completion without a prior setResult fails this require and throws
                // IllegalArgumentException inside the completion handler.
                null -> require(underlying.isDone)
                is CancellationException -> {
                    underlying.cancel(true)
                }
                else -> underlying.setException(throwable.cause ?: throwable)
            }
        }
    }

    override fun addListener(runnable: Runnable, executor: Executor) {
        underlying.addListener(runnable, executor)
    }

    fun setResult(result: R) {
        underlying.set(result)
    }
}
