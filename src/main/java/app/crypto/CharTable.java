/*
 * Routes each of CodecBase's four abstract operations through a chain of public methods, each
 * forwarding to the next. Each chain ends in a method that throws UnsupportedOperationException. A
 * subclass overrides whichever link it likes, and every call above that link then reaches the
 * override. For example, toValue(c) runs decrementCodepoint, compact, fromOffset, then
 * toPlaneCodePoint.
 */
package app.crypto;

/**
 * A CodecBase whose subclasses name its four roles their own way; each role passes down the
 * names in turn until the one a subclass overrides.
 */
public abstract class CharTable extends CodecBase {

    @Override
    public int decrementCodepoint(int c) {
        return compact(c);
    }

    public int compact(int c) {
        return fromOffset(c);
    }

    public int fromOffset(int c) {
        return toPlaneCodePoint(c);
    }

    /**
     * End of the toValue chain. It throws unless a subclass overrides it or a link above it.
     */
    public int toPlaneCodePoint(int c) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int expandCodepoint(int value) {
        return expand(value);
    }

    public int expand(int value) {
        return toOffset(value);
    }

    public int toOffset(int value) {
        return wrapToSupplementary(value);
    }

    /**
     * End of the fromValue chain, which runs expandCodepoint, expand and toOffset before reaching
     * it.
     */
    public int wrapToSupplementary(int value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int maxCodepoint() {
        return getRange();
    }

    public int getRange() {
        return getLimit();
    }

    public int getLimit() {
        return getPlaneSizeValue();
    }

    /**
     * End of the maxCodepoint chain, which runs getRange and getLimit before reaching it.
     */
    public int getPlaneSizeValue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isValidCodepoint(int c) {
        return isExpandable(c);
    }

    public boolean isExpandable(int c) {
        return isInRange(c);
    }

    public boolean isInRange(int c) {
        return isValidCodePoint(c);
    }

    /**
     * End of the isValidCodepoint chain, which runs isExpandable and isInRange before reaching it.
     */
    public boolean isValidCodePoint(int c) {
        throw new UnsupportedOperationException();
    }
}
