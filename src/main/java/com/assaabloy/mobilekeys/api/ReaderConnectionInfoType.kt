package com.assaabloy.mobilekeys.api

import com.assaabloy.seos.access.apdu.StatusWord

/**
 * What a reader connection reported, from the status word the keys answered with.
 */
enum class ReaderConnectionInfoType {
    INFO_NO_INFO, INFO_NOT_FOUND, INFO_WRONG_LENGTH, INFO_ERROR;

    companion object {
        @JvmStatic
        fun fromStatusWord(statusWord: StatusWord): ReaderConnectionInfoType = when (statusWord) {
            StatusWord.NO_ERROR -> INFO_NO_INFO
            StatusWord.FILE_NOT_FOUND -> INFO_NOT_FOUND
            StatusWord.WRONG_LENGTH -> INFO_WRONG_LENGTH
            else -> INFO_ERROR
        }
    }
}
