/*
 * Names the card objects that Commands.getSeosObject reads. Each carries the tag descriptor that
 * forms its GET DATA request and gives the tag its answer is parsed under.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.domain.Otp;

/**
 * The card objects that can be read with Commands.getSeosObject.
 */
public enum SeosObjects {
    /**
     * Both constants address the OTP tag and differ only in their selector.
     */
    OTP_VALUE(TagDescriptor.extendedHeaderList(Otp.OTP_TAG, Otp.NEXT_OTP_VALUE_SELECTOR)),
    OTP_COUNTER_VALUE(TagDescriptor.extendedHeaderList(Otp.OTP_TAG, Otp.COUNTER_VALUE_SELECTOR));

    private final TagDescriptor descriptor;

    SeosObjects(TagDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    TagDescriptor descriptor() {
        return descriptor;
    }
}
