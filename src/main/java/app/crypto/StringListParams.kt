/*
 * Wraps a string list and one string as two named entries of a ResultBase tagged
 * EventType.STRING_LIST, plus a decoded identifier constant.
 */
package app.crypto

class StringListParams(
    list: List<String>,
    s: String,
) : ResultBase(
        EventType.STRING_LIST,
        StringDecoder.decodeTwoPass("", '\u009b', 'e', '\u0003') to list,
        StringDecoder.decodeTwoPass("", '\r', '\u00a8', '\u0001') to s,
    ) {
    companion object {
        @JvmField
        val identifier =
            StringDecoder.decodeTwoPass(
                "",
                '\u00d9',
                'b',
                '\u0000',
            )
    }
}
