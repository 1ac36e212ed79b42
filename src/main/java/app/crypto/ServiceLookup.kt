/*
 * Exposes Context.getSystemService as a callable from service name to service object.
 */
package app.crypto

import android.content.Context

class ServiceLookup(private val context: Context) : Function1<String, Any?> {
    override operator fun invoke(service:String): Any? = context.getSystemService(service)
}
