/*
 * Runs a blocking function on a background thread via AsyncTask and hands either its thrown error
 * or its result to callbacks on the UI thread. runAsync uses the shared thread pool, executeAsync
 * starts on a given executor, and asyncTask only builds the unstarted task.
 */
package app.crypto

import android.os.AsyncTask
import java.util.concurrent.Executor

fun <T> executeAsync(executor: Executor, block: () -> T,
                     onError: (Throwable) -> Unit,
                     onSuccess: (T) -> Unit?): AsyncTask<Void, Void, T> {
    return asyncTask(block, onError, onSuccess).executeOnExecutor(executor)
}


fun <T> runAsync(block: () -> T,
                 onError: (Throwable) -> Unit,
                 onSuccess: (T) -> Unit?): AsyncTask<Void, Void, T> {
    return executeAsync(AsyncTask.THREAD_POOL_EXECUTOR, block, onError, onSuccess)
}

fun <T> asyncTask(block: () -> T,
                  onError: (Throwable) -> Unit,
                  onSuccess: (T) -> Unit?): AsyncTask<Void, Void, T> {
    return object : AsyncTask<Void, Void, T>() {
        /**
         * Set only when block throws. Its initialization marks failure, not a null result, so a
         * block that returns null still reaches onSuccess.
         */
        private lateinit var error: Throwable

        override fun doInBackground(vararg params: Void?): T? {
            return try {
                block()
            } catch (t: Throwable) {
                error = t
                null
            }
        }

        override fun onPostExecute(result: T?) {
            if (::error.isInitialized) {
                onError(error)
            } else {
                @Suppress("UNCHECKED_CAST")
                onSuccess(result as T)
            }
        }
    }
}
