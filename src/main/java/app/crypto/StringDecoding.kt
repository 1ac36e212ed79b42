package app.crypto

// Stand-ins for the project's hidden-string decoders: they hand back the encoded text they are
// given, unchanged. They decode nothing.

fun String.decodeTwoPass(key: Char, type: Char): String = this

fun String.decodeThreePass(key: Char, sType: Char, type: Char): String = this
