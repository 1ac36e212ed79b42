/*
 * Runs a supplied action on an AsyncTask background thread, returning null.
 */
package app.crypto

import android.os.AsyncTask

class ActionTask(val action: () -> Unit) : AsyncTask<Void, Void, Void>() {
    public override fun doInBackground(vararg args: Void): Void? {
        action()
        return null
    }
}
