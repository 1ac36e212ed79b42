package app.crypto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The file-system applet of the card runtime: numbered pages that hold the card's storage,
 * page 0 of 512 bytes and the others of 32767. Pages in use run from 0 to getNextIndex() - 1.
 * Reads go through encryptRange and decryptRange, in-place protection through copyPage; here
 * they keep pages as they are, and a subclass may transform them.
 */
public abstract class EncryptedPageStore extends AbstractCipher {

    private static final int FIRST_PAGE_SIZE = 512;
    private static final int PAGE_SIZE = 32767;

    private final List<byte[]> pages = new ArrayList<>();
    /**
     * Starts at 1 because page 0 exists from construction and counts as in use.
     */
    private short used = 1;
    private byte[] backup = new byte[0];

    /**
     * @param pageCount the page count of the install data; pages are allocated as used
     */
    protected EncryptedPageStore(short pageCount) {
        // pageCount is not read; only page 0 is made now, and the others on demand by page().
        pages.add(new byte[FIRST_PAGE_SIZE]);
    }

    private byte[] page(short index) {
        // Any index grows the list up to it, so a read past the end allocates zeroed pages rather
        // than failing.
        while (pages.size() <= index) {
            pages.add(new byte[PAGE_SIZE]);
        }
        return pages.get(index);
    }

    public short getNextIndex() {
        return used;
    }

    /**
     * Marks the pages up to index as in use.
     */
    public void appendPage(short from, short index) {
        page(index);
        // used never shrinks, and from is not read: appending page 3 while 1 is used makes it 4.
        used = (short) Math.max(used, index + 1);
    }

    /**
     * Stores length bytes of data into a page at its offset, as given.
     */
    public void decryptBlock(byte[] data, short dataOffset, short index, short pageOffset, short length) {
        writeRange(data, dataOffset, index, pageOffset, length);
    }

    /**
     * Keeps the backup state that came with the stored pages.
     */
    public void syncBlock(byte[] data, short offset) {
        // Keeps everything from offset to the array's end, since no length is given.
        backup = Arrays.copyOfRange(data, offset, data.length);
    }

    public void readRange(short index, short pageOffset, byte[] out, short outOffset, short length) {
        System.arraycopy(page(index), pageOffset, out, outOffset, length);
    }

    public void writeRange(byte[] data, short dataOffset, short index, short pageOffset, short length) {
        System.arraycopy(data, dataOffset, page(index), pageOffset, length);
    }

    /**
     * Reads a range of a page.
     * @return the offset in out past the range.
     */
    public short encryptRange(short index, short pageOffset, byte[] out, short outOffset, short length) {
        readRange(index, pageOffset, out, outOffset, length);
        // For example outOffset 10 and length 16 return 26.
        return (short) (outOffset + length);
    }

    /**
     * Protects a range of a page in place; the plain store leaves it as it is.
     */
    public void copyPage(short index, short pageOffset, short length) {
    }

    public void decryptRange(short index, short pageOffset, short length, byte[] out, short outOffset) {
        readRange(index, pageOffset, out, outOffset, length);
    }

    /**
     * Copies a page from its offset into out, as much as out holds.
     */
    public void readPage(short index, short pageOffset, byte[] out) {
        byte[] page = page(index);
        // The copy stops at the page's end: from offset 500 of page 0, at most 12 bytes.
        System.arraycopy(page, pageOffset, out, 0, Math.min(out.length, page.length - pageOffset));
    }

    @Override
    public void process(ApduHandler apdu) {
        // Every APDU sent to this applet directly is refused with status 0x6D00.
        CardStatusException.throwStatus((short) 0x6D00);
    }
}
