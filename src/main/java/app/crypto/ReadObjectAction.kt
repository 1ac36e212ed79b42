/*
 * Wraps a SeosInputStream as a no-argument function, so each call reads one SeosObject from it.
 */
package app.crypto

import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosObject

class ReadObjectAction(private val stream: SeosInputStream) :
    () -> SeosObject {

    override fun invoke(): SeosObject = stream.readObject()

}
