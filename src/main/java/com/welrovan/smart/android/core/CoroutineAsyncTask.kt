/*
 * Runs a subclass's doInBackground on the IO dispatcher and hands its result to onPostExecute on
 * the main dispatcher. Each execute call starts its own coroutine in a new scope, so calls run
 * independently of one another.
 */
package com.welrovan.smart.android.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** AsyncTask on coroutines: doInBackground on the IO dispatcher, onPostExecute on the main thread. */
abstract class CoroutineAsyncTask<Params, Progress, Result> {

    protected abstract fun doInBackground(vararg params: Params): Result

    protected open fun onPostExecute(result: Result) {}

    fun execute(vararg params: Params) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = withContext(Dispatchers.IO) { doInBackground(*params) }
            onPostExecute(result)
        }
    }
}
