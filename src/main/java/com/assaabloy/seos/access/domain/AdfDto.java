/*
 * Converts an ADF's objects to a flat list of tagged entries and back to a map keyed by tag
 * number. serialize walks the ADF's objects and first passes the ADF context to objects that
 * accept it. Keysets then become keyset entries whose AES-128 keys are wrapped by the provider,
 * and every other object becomes a data entry of its raw bytes. deserialize unwraps keyset entries
 * into GenericKeysetObject, choosing flags by key type, and hands every other entry to the first
 * registered parser that accepts it.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdfDto {

  /**
   * The list is shared by all instances, and its order matters because parseEntry uses the first
   * parser that accepts an entry.
   */
  private static final List<Parsable> PARSERS = ParserFactory.registeredParsers();

  private List<AdfDtoEntry> entries = new ArrayList<>();

  private AdfDto() {}

  AdfDto(List<AdfDtoEntry> entries) {
    // The constructor copies the given entries into its own list, while setEntries stores the
    // caller's list itself.
    this.entries.addAll(entries);
  }

  public List<AdfDtoEntry> getEntries() {
    return entries;
  }

  public void setEntries(List<AdfDtoEntry> entries) {
    this.entries = entries;
  }

  static AdfDto serialize(Adf adf, KeyProtectionWrapProvider wrapProvider,
                          Oid adfOid, Diversifier diversifier, EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm macAlgorithm) {
    List<AdfDtoEntry> entries = new ArrayList<>();
    for (WritableSeosObject object : adf.getSeosObjects()) {
      if (object instanceof AdfAware) {
        ((AdfAware) object).writtenTo(adfOid, diversifier, encryptionAlgorithm, macAlgorithm, 0);
      }
      if (object instanceof SymmetricKeysetObject) {
        SymmetricKeysetObject keysetObject = (SymmetricKeysetObject) object;
        // Only the AES-128 form of each key is taken and wrapped, whatever other forms the keyset
        // holds.
        List<SymmetricKey> keys = keysetObject.keys(EncryptionAlgorithm.AES_128);

        List<AdfKeysetProtectedKey> protectedKeys = new ArrayList<>(keys.size());
        for (SymmetricKey key : keys) {
          protectedKeys.add(wrapProvider.protect(key));
        }

        entries.add(AdfDtoEntry.keyset(keysetObject.seosTag(), keysetObject.getKeyFlags().encode(), protectedKeys));

      } else {
        byte[] bytes = object.seosData();
        // An object with zero-length data is dropped unless it asks to be written empty, so an
        // empty object with writeEmpty false produces no entry.
        if (object.writeEmpty() || bytes.length > 0) {
          entries.add(AdfDtoEntry.data(object.seosTag(), bytes));
        }
      }
    }

    return new AdfDto(entries);
  }


  Map<Integer, WritableSeosObject> deserialize(KeyProtectionUnwrapProvider unwrapProvider) {
    Map<Integer, WritableSeosObject> parsedObjects = new HashMap<>();

    for (AdfDtoEntry entry : entries) {
      WritableSeosObject object;
      if (entry.getType() == AdfDtoEntry.Type.KEYSET) {
        List<AdfKeysetProtectedKey> protectedKeys = entry.getKeys();
        List<SymmetricKey> keys = new ArrayList<>(protectedKeys.size());
        for (AdfKeysetProtectedKey protectedKey : protectedKeys) {
          keys.add(unwrapProvider.unwrap(protectedKey));
        }

        // The entry value holds the encoded keyset flags, and the key number comes from the
        // entry's tag.
        object = new GenericKeysetObject(KeyNumber.fromSeosTag(entry.seosTag()), parseKeysetFlags(entry.getValue()), keys);
      } else {
        object = (WritableSeosObject) parseEntry(entry);
      }

      int tagNumber = object.seosTag().tag();
      // If two entries share a tag number, the second one throws and the whole map is discarded
      // rather than one object silently replacing the other.
      if (parsedObjects.containsKey(tagNumber)) {
        throw new IllegalArgumentException("Tag number " + tagNumber + " already exists in this ADF");
      }

      parsedObjects.put(tagNumber, object);
    }

    return parsedObjects;
  }


  private KeysetFlags parseKeysetFlags(byte[] keysetFlags) {
    KeysetFlags.KeyType keyType = KeysetFlags.getKeyType(keysetFlags);

    // Both plain and AKE authentication key types decode into AuthenticationKeysetFlags.
    switch (keyType) {
      case PRIVACY_KEY:
        return PrivacyKeysetFlags.fromKeysetData(keysetFlags);
      case AUTHENTICATION_KEY:
      case AUTHENTICATION_KEY_AKE:
        return AuthenticationKeysetFlags.fromKeysetData(keysetFlags);
      case SHARED_SECRET:
        return SharedSecretKeysetFlags.fromKeysetData(keysetFlags);
      default:
        throw new IllegalStateException("Unknown keyset flag type");
    }
  }

  private SeosObject parseEntry(AdfDtoEntry entry) {
    for (Parsable parser : PARSERS) {
      // The entry's tag is passed both as the object tag and as the context.
      if (parser.canParse(entry.seosTag(), entry.seosTag(), entry.getValue())) {
        return parser.parse(entry.seosTag(), entry.seosTag(), entry.getValue());
      }
    }
    throw new IllegalStateException("No parser available for object tag: " + entry.seosTag().toHexString());
  }

}
