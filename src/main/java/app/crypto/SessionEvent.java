/*
 * Holds a key id, a label and connection options as an immutable value, with equality and hashing
 * that both cover all three fields.
 */
package app.crypto;

import settings.ConnectionSettings;

/**
 * Value object holding a key id, a label and connection options.
 */
public class SessionEvent
{
    private final String keyId;
    private final String label;
    private final ConnectionSettings.Options credential;

    public SessionEvent(final String keyId, final String label, final ConnectionSettings.Options credential) {
        this.keyId = keyId;
        this.label = label;
        this.credential = credential;
    }

    public String getKeyId() {
        return this.keyId;
    }

    public String getLabel() {
        return this.label;
    }

    public ConnectionSettings.Options getCredential() {
        return this.credential;
    }

    /**
     * Equality requires the exact same runtime class, so a subclass instance never equals a plain
     * SessionEvent; keyId and label go through equals(), and two nulls count as equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            SessionEvent that = (SessionEvent)o;
            if (this.keyId != null ? !this.keyId.equals(that.keyId) : that.keyId != null) {
                return false;
            } else if (this.credential != that.credential) {
                return false;
            } else {
                return this.label != null ? this.label.equals(that.label) : that.label == null;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Each field adds into a running result that is multiplied by 31, and a null field adds 0;
        // with all three fields null the hash is 0.
        int result = this.keyId != null ? this.keyId.hashCode() : 0;
        result = 31 * result + (this.label != null ? this.label.hashCode() : 0);
        result = 31 * result + (this.credential != null ? this.credential.hashCode() : 0);
        return result;
    }
}
