package com.assaabloy.seos.access.crypto;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.math.ec.ECPoint;

/**
 * A point on the P-256 curve, given compressed or uncompressed.
 */
public class EccPublicKeyBc implements EccPublicKey {

    private final ECPoint point;

    public EccPublicKeyBc(byte[] encoded) {
        // decodePoint takes either encoding: 33 bytes compressed or 65 bytes uncompressed on this
        // 256-bit curve.
        this.point = SECNamedCurves.getByName("secp256r1").getCurve().decodePoint(encoded);
    }

    @Override
    public byte[] uncompressedPoint() {
        return point.getEncoded(false);
    }
}
