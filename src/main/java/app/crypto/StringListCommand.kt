/*
 * Wraps a list of strings as a string-list response event under a fixed key.
 */
package app.crypto

class StringListCommand(data: List<String>) :
  ResultBase(EventType.Resp__StringList, StringDecoder.decode("", '\u00b2', '\u0002') to data) {
  companion object {
    @JvmField
    val TAG = StringDecoder.decodeKeyed("", 'N', '\u00c9', '\u0003')
  }
}
