/*
 * Holds an AKE authentication keyset made of an EC private key, a certificate and an IFD root
 * public key, together with authentication keyset flags. seosData writes the encoded flags
 * followed by an A0 structure containing tags 80, A1 and 82 in that order. Parser reverses this by
 * skipping the flag bytes, opening the A0 object and reading its three children by position.
 * canParse accepts only keyset tags whose flags report the AKE authentication key type.
 */
package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.crypto.EccPrivateKey;
import com.assaabloy.seos.access.crypto.EccPrivateKeyBc;
import com.assaabloy.seos.access.crypto.EccPublicKey;
import com.assaabloy.seos.access.crypto.EccPublicKeyBc;
import com.assaabloy.seos.access.internal.util.DataValidator;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.Arrays;

public class AkeKeysetObject extends KeysetObject<AuthenticationKeysetFlags> {

  public static final byte[] PUBLIC_KEY_TAG = HexUtils.toBytes("82");
  public static final byte[] CERTIFICATE_TAG = HexUtils.toBytes("A1");
  public static final byte[] PRIVATE_KEY_TAG = HexUtils.toBytes("80");
  public static final byte[] AKE_STRUCTURE_TAG = HexUtils.toBytes("A0");

  private final EccPrivateKey privateKey;
  private final AkeCertificate certificate;
  private final EccPublicKey ifdRootKey;

  public AkeKeysetObject(KeyNumber keyNumber, AuthenticationKeysetFlags privateKeyFlags, EccPrivateKey privateKey,
      AkeCertificate certificate, EccPublicKey ifdRootKey) {
    super(keyNumber, privateKeyFlags);
    // Each of the three key parts goes through the null check before it is stored.
    DataValidator.notNull(privateKey, "privateKey");
    DataValidator.notNull(certificate, "certificate");
    DataValidator.notNull(ifdRootKey, "ifdRootKey");

    this.privateKey = privateKey;
    this.certificate = certificate;
    this.ifdRootKey = ifdRootKey;
  }

  @Override
  public byte[] seosData() {
    byte[] privateKeyBytes = privateKey.getBytes();
    byte[] certificateBytes = certificate.encoded();
    // The root key is written in uncompressed point form, and the parser reads those bytes back
    // with EccPublicKeyBc.
    byte[] ifdRootKeyBytes = ifdRootKey.uncompressedPoint();

    // The inner order must stay private key, then certificate, then root key, because the parser
    // reads the children by position and does not check their tags.
    byte[] innerData = new FluentOutputStream()
        .write(PRIVATE_KEY_TAG).writeLength(privateKeyBytes.length).write(privateKeyBytes)
        .write(CERTIFICATE_TAG).writeLength(certificateBytes.length).write(certificateBytes)
        .write(PUBLIC_KEY_TAG).writeLength(ifdRootKeyBytes.length).write(ifdRootKeyBytes)
        .toByteArray();

    // Despite its name, this array holds the whole A0 wrapper around all three inner items.
    byte[] publicKeyBytes = new FluentOutputStream()
        .write(AKE_STRUCTURE_TAG).writeLength(innerData.length).write(innerData)
        .toByteArray();

    // The flags are written without a tag or length of their own, so the parser uses their flag
    // size to find where the A0 structure begins.
    return new FluentOutputStream()
        .write(getKeyFlags().encode())
        .write(publicKeyBytes)
        .toByteArray();
  }

  EccPrivateKey privateKey() {
    return privateKey;
  }

  AkeCertificate certificate() {
    return certificate;
  }

  EccPublicKey ifdRootKey() {
    return ifdRootKey;
  }

  static class Parser implements Parsable<AkeKeysetObject> {
    @Override
    public AkeKeysetObject parse(SeosTag seosTag, SeosTag context, byte[] data) {

      KeyNumber keyNumber = KeyNumber.fromSeosTag(seosTag);
      AuthenticationKeysetFlags flags = AuthenticationKeysetFlags.fromKeysetData(data);

      AkeKeysetObject keysetObject = null;
      try {
        // Skips the flag bytes: for example, with 50 data bytes and a flag size of 3, the stream
        // covers bytes 3 through 49.
        SeosInputStream stream = new SeosInputStream(Arrays.copyOfRange(data, flags.getFlagSize(), data.length));
        SeosObject akeObject = stream.readObject();
        SeosInputStream akeStream = new SeosInputStream(akeObject.seosData());

        SeosObject privateKey = akeStream.readObject();
        SeosObject certificate = akeStream.readObject();
        SeosObject ifdRootKey = akeStream.readObject();

        keysetObject = new AkeKeysetObject(
            keyNumber,
            flags,
            new EccPrivateKeyBc(privateKey.seosData()),
            AkeCertificate.parse(certificate.seosData()),
            new EccPublicKeyBc(ifdRootKey.seosData())
        );

      } catch (IOException e) {
        // The IOException's cause is not attached to the thrown SeosException.
        throw new SeosException("Failed to parse AKE keyset object");
      }

      return keysetObject;
    }

    @Override
    public boolean canParse(SeosTag seosTag, SeosTag context, byte[] data) {
      // A keyset tag alone is not enough, because plain authentication keysets share the flag
      // format but have a different key type.
      if (KeyNumber.isKeysetTag(seosTag) && KeysetFlags.getKeyType(data) == KeysetFlags.KeyType.AUTHENTICATION_KEY_AKE) {
        return true;
      }

      return false;
    }
  }
}
