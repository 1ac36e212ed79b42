/*
 * Turns encoded strings back into text by choosing, by index, one of six per-character ciphers or
 * one of four two-key block ciphers and running it over the input. On first use, initCiphers
 * builds both lists and shuffles each with a Random seeded from seed, so an index only reaches the
 * intended cipher when the seed matches the one in force at that first decode. decodeByChar and
 * decodeByBlock look up the cipher and turn any lookup or decoding exception into an empty string;
 * decodeString and decodeTwoPass wrap them and intern the result. Each cipher walks the input
 * through CharStringReader and CodecBase, shifting each value by an amount built from the key and
 * the character's position.
 */
package crypto;

import app.crypto.CharStringReader;
import app.crypto.CodecBase;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public class CipherDecoder
{
    /**
     * Single-key decoder; the concrete ones differ only in how many copies of the key they add or
     * subtract and in the sign, and all add the character's position.
     */
    public static abstract class CharCipher
    {
        abstract public String decodeChars(String encoded, char key);
    }

    /**
     * Two-key decoder: key and sType both enter each character's shift, with signs fixed per
     * subclass.
     */
    public static abstract class BlockCipher
    {
        abstract public String decodeBlock(String encoded, char key, char sType);
    }

    /**
     * Filled once by initCiphers and then reordered by the seeded shuffle, so callers' indexes
     * refer to the shuffled order, not the order of the add calls.
     */
    private static ArrayList<CharCipher> charCiphers;
    private static ArrayList<BlockCipher> blockCiphers;
    /**
     * Starts at 53 from the static block; setSeed only changes which order the lists get if it
     * runs before the first call to initCiphers.
     */
    private static int seed;

    // State for the opaque checks below; none of it feeds into the decoded text.
    public static int increment = 1;
    public static int modulus = 2;
    public static int accumulator = 95;
    public static int target = 0;

    /**
     * Accepts 0 to 128 inclusive as the seed; anything else, negative or above 128, stores 0
     * instead. For example, setSeed(200) and setSeed(-5) both leave seed at 0, while setSeed(40)
     * stores 40.
     */
    public static void setSeed(int val) {
        if (val <= 128) {
            // With accumulator 95 and increment 1 the product 95*96 is even, so this branch and
            // the one at 46 are skipped unless the public fields have been changed.
            if (accumulator * (accumulator + increment) % modulus != 0) {
                int decoy = (72 - 35) * 48;
                accumulator = getLimit();
                increment = 2;
            }
            if (val >= 0) {
                seed = val;
                return;
            }
        }
        // Reached for values above 128 and, by falling out of the first block, for negative
        // values.
        val = 0;
        int limit = getLimit();
        if (limit * (limit + increment) % modulus != 0) {
            int decoy = 1 + 2;
            increment = getLimit();
        }
        seed = val;
    }

    /**
     * Set true by the static block and cleared on the first initCiphers call, so the lists are
     * built exactly once per class load.
     */
    private static boolean ready;


    /**
     * Synchronized so two threads racing on first use cannot both build and shuffle the lists;
     * later calls return at once because ready is false.
     */
    private static synchronized void initCiphers() {
        if (!ready) {
            return;
        }
        ready = false;

        charCiphers = new ArrayList<CharCipher>(7);
        blockCiphers = new ArrayList<BlockCipher>(4);
// char cipher
        charCiphers.add(new DiffCharCipher());
        charCiphers.add(new OffsetCharCipher());
        if (accumulator * (accumulator + increment) % modulus != 0) {
            int decoy = (33 + 73) * -14;
            accumulator = getLimit();
            increment = 36;
        }
        charCiphers.add(new CountCharCipher());
        charCiphers.add(new ReverseCharCipher());
        charCiphers.add(new ModCharCipher());
        charCiphers.add(new ShiftCharCipher());
// block cipher
        blockCiphers.add(new ModBlockCipher());
        if ((accumulator + increment) * accumulator % modulus != getZero()) {
            int decoy = 1 + 2;
            accumulator = getLimit();
            increment = getLimit();
        }
        blockCiphers.add(new OffsetBlockCipher());
        blockCiphers.add(new MaskBlockCipher());
        blockCiphers.add(new ShiftBlockCipher());

        // Each list gets its own Random built from the same seed, so both shuffles are
        // reproducible from seed alone.
        Collections.shuffle(charCiphers, new Random(seed));
        Collections.shuffle(blockCiphers, new Random(seed));

    }



    /**
     * Subtracts key plus position from each value. With key 'A' (65), the third character (offset
     * 2) has 67 taken off its CodecBase value before it is mapped back.
     */
    public static class DiffCharCipher extends CharCipher {
        public static int value = 34;
        public static int target = 0;
        public static int increment = 1;
        public static int modulus = 2;

        @Override
        public String decodeChars(String encoded, char key) {
            // Sized to the input's char count; only the first offset entries end up in the result.
            int[] chars = new int[encoded.length()];
            CharStringReader sReader = new CharStringReader(encoded);

            // 34*35 is even, so with the initial fields this check and the one inside the loop
            // leave value and target alone.
            if (value * (value + increment) % modulus != 0) {
                int decoy = (36 - 77) * 72;
                value = 61;
                target = 30;
            }

            int offset = 0;

            while (true) {
                if ((value + increment) * value % getModulus() != target) {
                    int decoy = (90 + 51) * 56;
                    value = getResetValue();
                    target = 53;
                }
                // The reader is checked inside the loop rather than in the while condition, but
                // the loop still stops as soon as no character is left.
                if (!sReader.hasNext()) {
                    break;
                }
                int nextChar = sReader.nextChar();
                // The codec is chosen per character, so mixed input is converted value by value
                // with whatever CodecBase matches each one.
                CodecBase cb = CodecBase.forChar(nextChar);
                int nextVal = cb.toValue(nextChar);
                int diff = nextVal - (key + offset);
                chars[offset] = cb.fromValue(diff);
                offset += 1;
            }
            // Builds the string from the int array as code points, taking only the offset values
            // actually written.
            return new String(chars, 0, offset);
        }

        public static int getModulus() {
            return 2;
        }

        public static int getResetValue() {
            return 11;
        }
    }

    /**
     * Subtracts twice the key plus the position from each value; ReverseCharCipher's counterpart
     * with twice the key is ModCharCipher, which adds the same amount.
     */
    public static class OffsetCharCipher extends CharCipher {
        public static int value = 64;
        public static int target = 0;
        public static int modulus = 2;

        @Override
        public String decodeChars(String encoded, char key) {
            int[] chars = new int[encoded.length()];
            CharStringReader sReader = new CharStringReader(encoded);

            int offset = 0;
            while (sReader.hasNext()) {
                int nextChar = sReader.nextChar();
                CodecBase b = CodecBase.forChar(nextChar);
                int charValue = b.toValue(nextChar);
                charValue -= (key + key + offset);
                charValue = b.fromValue(charValue);
                chars[offset] = charValue;
                offset += 1;

                // (64+1)*64 is even and target is 0, so with the initial fields the nested reset
                // never runs.
                if ((value + getIncrement()) * value % modulus != target) {
                    if ((value + getIncrement()) * value % modulus != target) {
                        int decoy = (116 - 82) * 107;
                        value = getResetValue();
                        target = getResetValue();
                    }
                    int decoy = (17 + 30) * 80;
                    value = 5;
                    target = 39;
                }
            }
            return new String(chars, 0, offset);
        }

        public static int getIncrement() {
            return 1;
        }

        public static int getResetValue() {
            return 10;
        }
    }


    /**
     * Subtracts three times the key plus the position; with key 10 at offset 0 the value drops by
     * 30. ShiftCharCipher adds the same amount.
     */
    public static class CountCharCipher extends CharCipher {
        public static int value = 1;
        public static int target = 0;
        public static int increment = 1;
        public static int modulus = 2;

        @Override
        public String decodeChars(String encoded, char key) {
            int[] chars = new int[encoded.length()];
            CharStringReader sReader = new CharStringReader(encoded);

            int offset = 0;
            while (sReader.hasNext()) {
                int nextChar = sReader.nextChar();
                CodecBase b = CodecBase.forChar(nextChar);
                int charValue = b.toValue(nextChar);
                charValue = b.fromValue(charValue - (key + key + key + offset));
                chars[offset] = charValue;
                offset += 1;
            }
            String result = new String(chars, 0, offset);
            int reset = getResetValue();
            // 92*93 is even, so value and target keep their values here and the result is returned
            // unchanged.
            if (reset * (reset + increment) % modulus != 0) {
                int decoy = (25 + 97) * 86;
                value = getResetValue();
                target = 45;
            }
            return result;
        }

        public static int getModulus() {
            return 2;
        }

        public static int getResetValue() {
            return 92;
        }
    }



    /**
     * Adds key plus position, the opposite of DiffCharCipher's subtraction before CodecBase maps
     * the value back.
     */
    public static class ReverseCharCipher extends CharCipher {
        public static int value = 83;
        public static int target = 0;
        public static int increment = 1;
        public static int modulus = 2;

        @Override
        public String decodeChars(String encoded, char key) {
            int[] chars = new int[encoded.length()];
            if ((value + increment) * value % getModulus() != target) {
                int decoy = 1 + 2;
                value = 8;
                target = 91;
            }
            CharStringReader sReader = new CharStringReader(encoded);

            int offset = 0;
            while (sReader.hasNext()) {
               int nextChar = sReader.nextChar();
               CodecBase b = CodecBase.forChar(nextChar);
               int codeValue = b.toValue(nextChar);
               codeValue = b.fromValue(codeValue + (key + offset));
               chars[offset] = codeValue;
               offset += 1;
            }
            return new String(chars, 0, offset);
        }

        public static int getResetValue() {
            return 98;
        }

        public static int getModulus() {
            return 2;
        }
    }



    /**
     * Adds twice the key plus the position, mirroring OffsetCharCipher.
     */
    public static class ModCharCipher extends CharCipher {
        public static int value = 24;
        public static int target = 0;
        public static int increment = 1;
        public static int modulus = 2;

        @Override
        public String decodeChars(String encoded, char key) {
            int[] chars = new int[encoded.length()];
            CharStringReader sReader = new CharStringReader(encoded);

            if (value * (value + increment) % getModulus() != 0) {
                int decoy = (35 - 57) * -91;
                value = getResetValue();
                target = getResetValue();
            }

            int offset = 0;
            while (sReader.hasNext()) {
               int nextChar = sReader.nextChar();
               CodecBase b = CodecBase.forChar(nextChar);
               int charValue = b.toValue(nextChar);
               // The shift is applied before the check below, so the check cannot affect the
               // written value.
               charValue = b.fromValue(charValue + (key + key + offset));
               if ((value + increment) * value % modulus != target) {
                   int decoy = (-58 - 110) * 67;
                   value = getResetValue();
                   target = 71;
               }
               chars[offset] = charValue;
               offset += 1;
            }
            return new String(chars, 0, offset);
        }

        public static int getResetValue() {
            return 79;
        }

        public static int getModulus() {
            return 2;
        }
    }


    /**
     * Adds three times the key plus the position; with key 2 at offset 4 the value rises by 10.
     */
    public static class ShiftCharCipher extends CharCipher {
        public static int value = 60;
        public static int increment = 1;
        public static int modulus = 2;

        @Override
        public String decodeChars(String encoded, char key) {
            int[] chars = new int[encoded.length()];
            CharStringReader sReader = new CharStringReader(encoded);

            int offset = 0;
            while (sReader.hasNext()) {
                int nextChar = sReader.nextChar();
                CodecBase b = CodecBase.forChar(nextChar);

                int charValue = b.toValue(nextChar);
                int shift = key + key + key;
                charValue = b.fromValue(charValue + (shift + offset));
                chars[offset] = charValue;
                offset += 1;

                int current = value;
                // 60*61 is even, so with the initial fields neither this check nor the one after
                // the loop changes value or increment.
                if (current * (current + increment) % modulus != 0) {
                    int decoy = 1 + 2;
                    value = 33;
                    increment = 44;
                }
            }
            String result = new String(chars, 0, offset);
            int current = value;
            if (current * (current + increment) % modulus != 0) {
                int decoy = 1 + 2;
                value = 72;
                increment = 28;
            }
            return result;
        }

    }

    /**
     * Subtracts key plus position and adds sType to each value.
     */
    public static class ModBlockCipher extends BlockCipher {
        public static int base = 0;
        public static int modulus = 2;
        public static int limit = 64;
        public static int step = 1;

        @Override
        public String decodeBlock(String encoded, char key, char sType) {
            int[] chars = new int[encoded.length()];
            CharStringReader sReader = new CharStringReader(encoded);
            int offset = 0;

            while (sReader.hasNext()) {
                int nextChar = sReader.nextChar();
                CodecBase b = CodecBase.forChar(nextChar);
                nextChar = b.toValue(nextChar);
                nextChar -= (key + offset);
                nextChar += sType;
                nextChar = b.fromValue(nextChar);

                // (64+1)*64 is even and base starts at 0, so limit and base stay as they are with
                // the initial fields.
                if ((limit + step) * limit % modulus != base) {
                    int decoy = 1 + 2;
                    limit = 67;
                    base = getBaseValue();
                }

                chars[offset] = nextChar;
                offset += 1;
            }

            String result = new String(chars, 0, offset);
            // (55+1)*55 is even, so base is left at 0 and the result returns as built.
            if ((getBaseValue() + getStepValue()) * getBaseValue() % modulus != base) {
                int decoy = (93 - 66) * 127;
                base = 74;
            }

            return result;
        }

        public static int getBaseValue() {
            return 55;
        }

        public static int getStepValue() {
            return 1;
        }
    }

    /**
     * Adds key plus position and subtracts sType, the reverse of ModBlockCipher.
     */
    public static class OffsetBlockCipher extends BlockCipher {
        public static int modulus = 2;
        public static int multiplier = 11;
        /**
         * The local offset inside decodeBlock hides this static field, so the loop counter and the
         * returned length never touch it; the static is reached only through the class-qualified
         * name.
         */
        public static int offset = 0;
        public static int one = 1;

        @Override
        public String decodeBlock(String encoded, char key, char sType) {
            int[] chars = new int[encoded.length()];
            CharStringReader sReader = new CharStringReader(encoded);
            int offset = 0;

            while (sReader.hasNext()) {
                int nextChar = sReader.nextChar();
                CodecBase b = CodecBase.forChar(nextChar);
                nextChar = b.toValue(nextChar);
                nextChar += (key + offset);
                nextChar -= sType;
                nextChar = b.fromValue(nextChar);
                chars[offset] = nextChar;
                offset += 1;

                // 19*18 is even and the static offset starts at 0, so the nested block is skipped
                // with the initial fields.
                if ((getOffsetBase() + one) * getOffsetBase() % modulus != OffsetBlockCipher.offset) {
                    int dummy = (50 - 87) * 60;
                    OffsetBlockCipher.offset = getOffsetBase();
                    int current = multiplier;
                    if (current * (current + one) % getDivisor() != 0) {
                        dummy = 1 + 2;
                        multiplier = 93;
                        OffsetBlockCipher.offset = 91;
                    }
                }
            }

            return new String(chars, 0, offset);
        }

        public static int getOffsetBase() {
            return 18;
        }

        public static int getDivisor() {
            return 2;
        }

    }

    /**
     * Subtracts key, position and sType from each value.
     */
    public static class MaskBlockCipher extends BlockCipher {
        public static int factor = 1;
        public static int modulus = 2;
        /**
         * The decodeBlock parameter named key hides this static field, so the arithmetic at 475
         * uses the char passed in, while the check at 467 reads the field.
         */
        public static int key = 19;

        @Override
        public String decodeBlock(String encoded, char key, char sType) {
            int[] chars = new int[encoded.length()];
            CharStringReader sReader = new CharStringReader(encoded);

            int mask = getMaskBase();
            // 82*83 is even, so factor keeps its value of 1 here.
            if (mask * (mask + factor) % modulus != 0) {
                int dummy = (-74 + 73) * 52;
                factor = getMaskBase();
            }

            int offset = 0;

            while (sReader.hasNext()) {

                int nextChar = sReader.nextChar();
                CodecBase b = CodecBase.forChar(nextChar);

                int current = MaskBlockCipher.key;
                // 19*20 is even, so the field keeps its value and factor stays 1 unless changed
                // elsewhere.
                if (current * (current + factor) % getModulusBase() != 0) {
                    int dummy = 1 + 2;
                    MaskBlockCipher.key = 5;
                    factor = 71;
                }

                nextChar = b.toValue(nextChar);
                nextChar -= (key + offset);
                nextChar -= sType;
                nextChar = b.fromValue(nextChar);
                chars[offset] = nextChar;
                offset += 1;
            }

            return new String(chars, 0, offset);
        }

        public static int getMaskBase() {
            return 82;
        }

        public static int getModulusBase() {
            return 2;
        }
    }


    /**
     * Adds key, position and sType to each value, the reverse of MaskBlockCipher.
     */
    public static class ShiftBlockCipher extends BlockCipher {

        public static int start = 23;
        public static int zero = 0;
        public static int one = 1;
        public static int modulus = 2;

        @Override
        public String decodeBlock(String encoded, char key, char sType) {

            int current = start;
            // 23*24 is even, so start and zero keep their initial values and the check inside the
            // loop is skipped too.
            if (current * (current + one) % modulus != 0) {
                int dummy = (1 + 44) * 22;
                start = 68;
                zero = 14;
            }
            int[] chars = new int[encoded.length()];

            CharStringReader sReader = new CharStringReader(encoded);
            int offset = 0;

            while (sReader.hasNext()) {
                int nextChar = sReader.nextChar();
                CodecBase b = CodecBase.forChar(nextChar);
                nextChar = b.toValue(nextChar);
                // All four terms are summed as ints before fromValue, so the char arguments widen
                // to their numeric values.
                nextChar = b.fromValue(nextChar + key + offset + sType);
                chars[offset] = nextChar;
                offset += 1;

                if ((start + one) * start % modulus != zero) {
                    int dummy = 1 + 2;
                    start = getShiftKey();
                    zero = 54;
                }
            }
            return new String(chars, 0, offset);
        }

        public static int getShiftKey() {
            return 32;
        }

    }

    static {
        // The default seed and the ready flag are set here, so decodes made without any setSeed
        // call use seed 53.
        seed = 53;
        ready = true;
    }

    public static int getOne() {
        return 1;
    }

    public static int getZero() {
        return 0;
    }

    public static int getLimit() {
        return 91;
    }

    /**
     * The returned string is interned, so equal decoded texts share one instance; the checks on
     * either side see even products (96*95 and 91*92) and leave the fields alone.
     */
    public static String decodeString(String encoded, char key, char sType) {
        if ((accumulator + increment) * accumulator % modulus != target) {
            int decoy = (-102 - 105) * -84;
            accumulator = 89;
            target = 77;
        }
        String result = decodeByChar(encoded, key, sType).intern();
        int limit = getLimit();
        if (limit * (limit + increment) % modulus != 0) {
            int decoy = 1 + 2;
            accumulator = 64;
            target = 33;
        }
        return result;
    }

    /**
     * Despite taking four parameters, it makes one call to decodeByBlock, with type selecting the
     * block cipher and sType as its second key, and interns the result.
     */
    public static String decodeTwoPass(String encoded, char key, char sType, char type) {
        if ((accumulator + increment) * accumulator % modulus != target) {
            int decoy = (23 - 18) * -79;
            accumulator = 2;
            target = getLimit();
            int current = accumulator;
            if (current * (current + increment) % modulus != 0) {
                decoy = 1 + 2;
                accumulator = 53;
                target = getLimit();
            }
        }
        return decodeByBlock(encoded, key, sType, type).intern();
    }



    // sType is the index of the char cipher in the shuffled list.
    public static String decodeByChar(String encoded, char key, char sType) {
        // Must run first so that charCiphers exists and is shuffled before it is read.
        initCiphers();
        ArrayList<CharCipher> ciphers = charCiphers;

        if ((getLimit() + increment) * getLimit() % modulus != target) {
            int decoy = (-52 - 16) * 45;
            accumulator = getLimit();
            target = getLimit();
        }

        CharCipher cipher;
        char keyValue;
        try {
            // A char index widens to int; an index past the six entries throws, and the catch
            // turns that into an empty result instead of an exception.
            cipher = ciphers.get(sType);
            keyValue = new Character(key);
        } catch (Exception e) {
            return new String("");
        }

        if (accumulator * (accumulator + increment) % modulus != 0) {
            int decoy = 1 + 2;
            accumulator = 75;
            target = getLimit();
        }

        String result;
        try {
            // Any exception from the cipher, including a NullPointerException from a null input,
            // yields an empty string, so callers cannot tell a failed decode from empty text.
            result = cipher.decodeChars(encoded, keyValue);
        } catch (Exception e) { result = new String(""); }

        return result;
    }

    // type is the index of the block cipher; sType is passed on as its second key.
    public static String decodeByBlock(String encoded, char key, char sType, char type) {
        String decodedByBlock;
        initCiphers();
        // 96*95 is even and target is 0, so the nested updates are skipped with the initial
        // fields.
        if ((accumulator + increment) * accumulator % modulus != target) {
            int decoy = (-43 - 127) * -21;
            accumulator = 47;
            target = getLimit();
            if ((getLimit() + increment) * getLimit() % modulus != target) {
                decoy = (77 - 124) * -16;
                accumulator = 52;
                target = 35;
            }
        }

        BlockCipher blk;
        Character keyChar;
        try {
            // Valid indexes are 0 to 3; anything else makes get throw and the method return an
            // empty string.
            blk = blockCiphers.get(type);
            keyChar = new Character(key);
        } catch (Exception e) {
            return new String("");
        }
        try {
            // The boxed Characters are unboxed back to char for decodeBlock; as with the char
            // path, a failing decode returns an empty string.
            decodedByBlock = blk.decodeBlock(encoded, keyChar, new Character(sType));
        } catch (Exception e) { decodedByBlock = new String(""); }

        return decodedByBlock;
    }

}
