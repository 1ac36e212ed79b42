package app.crypto;

/**
 * Provides keys to the library's parts.
 */
public interface KeyProvider {

    /**
     * Where the keys that the parts share are set.
     */
    final class Registry {

        private Registry() {
        }

        public static final class ApduUtils {

            /**
             * Only one set is held; a later setSharedKeys replaces the earlier one.
             */
            private static KeyProvider sharedKeys;

            private ApduUtils() {
            }

            public static void setSharedKeys(KeyProvider keys) {
                sharedKeys = keys;
            }
        }
    }
}
