/*
 * Holds the app's shared executors in one process-wide object, with the thread pools created once
 * when the object is first used. Only the main-thread executor and the single-thread disk executor
 * are handed out to callers.
 */
package app.devices

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor
import java.util.concurrent.Executors

object AppExecutors {

  /** Accessors **/

  private val mainThreadExecutor = MainThreadExecutor()
  private val fixedPoolExecutor = Executors.newFixedThreadPool(3)
  private val diskIoExecutor = Executors.newSingleThreadExecutor()
  private val secondaryPoolExecutor = Executors.newFixedThreadPool(3)

  /** Public Methods **/
  fun getMainThreadExecutor(): Executor {
    return mainThreadExecutor
  }

  fun getDiskIoExecutor() : Executor {
    return diskIoExecutor
  }

  /** Private Classes **/

  private class MainThreadExecutor : Executor {
    private val handler = Handler( Looper.getMainLooper() )

    override fun execute(runnable: Runnable) {
      // post queues the runnable on the main looper and returns at once, so the work never runs
      // inline, even when the caller is already on the main thread.
      handler.post(runnable)
    }
  }

}
