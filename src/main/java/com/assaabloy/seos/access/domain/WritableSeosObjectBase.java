package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.DataValidator;

/**  Common base class for writable Seos Objects. */
class WritableSeosObjectBase extends SeosObjectBase implements WritableSeosObject {

    private final boolean writeEmpty;
    private final AmrObjectPriority amrObjectPriority;

    /**
     * Constructor.
     *
     * @param seosTag Seos tag
     * @param seosData Seos data
     * @param writeEmpty whether to write an empty object to Seos
     * @param amrObjectPriority prioritization scheme given objects in AMR
     */
    WritableSeosObjectBase(final SeosTag seosTag, final byte[] seosData, final boolean writeEmpty,
                           final AmrObjectPriority amrObjectPriority)
    {
        super(seosTag, seosData);
        // The tag and data are already checked for null in the superclass constructor.
        DataValidator.notNull(amrObjectPriority, "amrObjectPriority");
        this.writeEmpty = writeEmpty;
        this.amrObjectPriority = amrObjectPriority;
    }

    /** {@inheritDoc} */
    @Override
    public boolean writeEmpty() {
        return this.writeEmpty;
    }

    /** {@inheritDoc} */
    @Override
    public AmrObjectPriority amrObjectPriority() {
        return this.amrObjectPriority;
    }

    /** {@inheritDoc} */
    @Override
    public byte[] tlvEncode() {
        // Encodes this object through SeosOutputStream, so subclasses that override writeEmpty can
        // change what gets written.
        final SeosOutputStream sos = new SeosOutputStream();
        sos.writeSeosObject(this);
        return sos.toByteArray();
    }

}
