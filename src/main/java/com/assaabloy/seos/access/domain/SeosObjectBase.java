/*
 * Holds the tag and byte content shared by every Seos object, copying the bytes on the way in and
 * on the way out so callers cannot change the stored data; equality and hashing both use the tag
 * and the content.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/**
 * Common base class for Seos Objects.
 */
abstract class SeosObjectBase implements SeosObject {

    private static final int HASH_CODE_CONSTANT = 31;

    private final SeosTag seosTag;
    private final byte[] data;

    /**
     * Superclass constructor.
     *
     * @param seosTag  Seos tag, cannot be {@code null}
     * @param seosData Seos object content, cannot be {@code null}
     */
    SeosObjectBase(final SeosTag seosTag, final byte[] seosData) {
        super();
        DataValidator.notNull(seosTag, "seosTag");
        DataValidator.notNull(seosData, "data");
        this.seosTag = seosTag;
        this.data = ArrayUtils.copy(seosData);
    }

    /** {@inheritDoc} */
    @Override
    public SeosTag seosTag() {
        return this.seosTag;
    }

    /** {@inheritDoc} */
    @Override
    public byte[] seosData() {
        return ArrayUtils.copy(this.data);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SeosObject)) {
            return false;
        }

        final SeosObject that = (SeosObject) o;
        // Compares against any SeosObject, not just this class, so a parsed object and a raw
        // object with the same tag and bytes count as equal; the other side's bytes come from its
        // seosData copy.
        if (!seosTag.equals(that.seosTag()) || !Arrays.equals(data, that.seosData())) {
            return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        int result = seosTag.hashCode();
        // Combines the tag and content hashes to match what equals compares, so equal objects get
        // equal hash codes.
        result = HASH_CODE_CONSTANT * result + Arrays.hashCode(data);
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "SeosObjectBase{" + "tag=" + seosTag + ", data=" + HexUtils.toHex(data) + '}';
    }

}
