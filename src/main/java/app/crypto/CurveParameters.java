package app.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Mutable holder for a single EC domain-parameter set. A blank parameter
 * set can be populated piecemeal via the prime/A/B/G/order setters, or
 * seeded with a well-known curve via {@link #domainParametersFor(byte, short)}.
 */
public abstract class CurveParameters extends ParameterBase implements Channel {

	/** Coefficient a of the curve equation. */
	public BigField curveA = new BigField();

	/** Coefficient b of the curve equation. */
	public BigField curveB = new BigField();

	/** Base point (generator) of the curve G. */
	public BigField generator = new BigField();

	/** The order (size) of the base point of the curve. */
	public BigField order = new BigField();

	/** Modulus p of a prime-field curve. */
	public BigField prime = new BigField();

	/**
	 * The cofactor is paired with hasCofactor because zero is also the cleared value and cannot by
	 * itself mark it as unset.
	 */
	public short cofactor;

	public boolean hasCofactor;

	/**
	 * Exponents of the binary-field reduction polynomial; a nonzero k1 stands in for the prime in
	 * isComplete.
	 */
	public short reductionK1;
	public short reductionK2;
	public short reductionK3;

	/**
	 * fieldSize and fieldType must be assigned before domainParametersFor reads them.
	 */
	public CurveParameters(byte fieldType, short fieldSize) {
		this.fieldSize = fieldSize;
		this.fieldType = fieldType;
		ECDomainParameters params = domainParametersFor(this.fieldType, this.fieldSize);
		loadDomainParameters(params);
	}

	public CurveParameters(ECKeyParameters key) {
		boolean priv = key.isPrivate();
		boolean isF2m = key.getParameters().getCurve() instanceof ECCurve.F2m;

		// A private key on a prime curve gives 12 and a public one gives 11; on a binary curve
		// they give 10 and 9.
		fieldType = priv ? (isF2m ? (byte) 10 : (byte) 12)
				: (isF2m ? (byte) 9 : (byte) 11);

		fieldSize = (short) key.getParameters().getCurve().getFieldSize();

		loadDomainParameters(key.getParameters());
	}

	/**
	 * Also clears hasCofactor, so isComplete is false until the values are loaded again.
	 */
	@Override
	public void reset() {
		curveA.clear();
		curveB.clear();
		generator.clear();
		order.clear();
		prime.clear();
		cofactor = 0;
		hasCofactor = false;
		reductionK1 = 0;
		reductionK2 = 0;
		reductionK3 = 0;
	}

	/**
	 * Needs a, b, G, order and a cofactor, plus either a prime (Fp) or a nonzero k1 (F2m).
	 */
	public boolean isComplete() {
		if (!curveA.isSet()) return false;
		if (!curveB.isSet()) return false;
		if (!generator.isSet()) return false;
		if (!order.isSet()) return false;
		if (!hasCofactor) return false;
		return prime.isSet() || reductionK1 != 0;
	}

	@Override
	public void setPrime(byte[] buffer, short offset, short length) throws IsoStatusException {
		prime.setValue(buffer, offset, length);
	}

	@Override
	public void setReductionK1(short k1) throws IsoStatusException {
		// Sets k2 and k3 to zero, which the BouncyCastle F2m constructor treats as a trinomial.
		setReductionPolynomial(k1, (short) 0, (short) 0);
	}

	@Override
	public void setReductionPolynomial(short k1, short k2, short k3) throws IsoStatusException {
		reductionK1 = k1;
		reductionK2 = k2;
		reductionK3 = k3;
	}

	@Override
	public void setCurveA(byte[] buffer, short offset, short length) throws IsoStatusException {
		curveA.setValue(buffer, offset, length);
	}

	@Override
	public void setCurveB(byte[] buffer, short offset, short length) throws IsoStatusException {
		curveB.setValue(buffer, offset, length);
	}

	@Override
	public void setGenerator(byte[] buffer, short offset, short length) throws IsoStatusException {
		generator.setValue(buffer, offset, length);
	}

	@Override
	public void setOrder(byte[] buffer, short offset, short length) throws IsoStatusException {
		order.setValue(buffer, offset, length);
	}

	@Override
	public void setCofactor(short cofactor) {
		this.cofactor = cofactor;
		hasCofactor = true;
	}

	@Override
	public short readPrime(byte[] buffer, short offset) throws IsoStatusException {
		return prime.getValue(buffer, offset);
	}

	@Override
	public short readCurveA(byte[] buffer, short offset) throws IsoStatusException {
		return curveA.getValue(buffer, offset);
	}

	@Override
	public short readCurveB(byte[] buffer, short offset) throws IsoStatusException {
		return curveB.getValue(buffer, offset);
	}

	@Override
	public short readGenerator(byte[] buffer, short offset) throws IsoStatusException {
		return generator.getValue(buffer, offset);
	}

	@Override
	public short readOrder(byte[] buffer, short offset) throws IsoStatusException {
		return order.getValue(buffer, offset);
	}

	@Override
	public short getCofactor() throws IsoStatusException {
		// A cofactor of zero that was never set is reported as an uninitialized key rather than
		// returned.
		if (!hasCofactor) IsoStatusException.throwStatus(IsoStatusException.UNINITIALIZED_KEY);
		return cofactor;
	}

	/**
	 * @return A domain parameter set from the parameters set in this channel.
	 * Reports status 2 when not all parameters are set.
	 */
	public ECDomainParameters toDomainParameters() {
		if (!isComplete()) {
			IsoStatusException.throwStatus(IsoStatusException.UNINITIALIZED_KEY);
		}

		ECCurve curve;
		// A set prime selects the prime-field curve even if reduction exponents are also stored.
		if (prime.isSet()) {
			curve = new ECCurve.Fp(prime.getValue(),
					curveA.getValue(), curveB.getValue());
		} else {
			curve = new ECCurve.F2m(fieldSize, reductionK1, reductionK2, reductionK3,
					curveA.getValue(), curveB.getValue(), order.getValue(),
					BigInteger.valueOf(cofactor));
		}

		// G is stored in encoded point form and is decoded against the rebuilt curve.
		ECPoint g = curve.decodePoint(generator.getEncoded((byte) 1));

		return new ECDomainParameters(curve, g, order.getValue(), BigInteger.valueOf(cofactor));
	}

	/**
	 * Populates this channel's parameters from an ECDomainParameters set.
	 * @param params the parameter set to populate from.
	 */
	public final void loadDomainParameters(ECDomainParameters params) {
		curveA.setValue(params.getCurve().getA().toBigInteger());
		curveB.setValue(params.getCurve().getB().toBigInteger());
		generator.setEncoded(params.getG().getEncoded());
		order.setValue(params.getN());
		// The cofactor is narrowed to a short, so only small cofactors survive the round trip.
		setCofactor(params.getH().shortValue());

		if (params.getCurve() instanceof ECCurve.Fp) {
			ECCurve.Fp fp = (ECCurve.Fp) params.getCurve();
			prime.setValue(fp.getQ());
		} else {
			ECCurve.F2m f2m = (ECCurve.F2m) params.getCurve();
			setReductionPolynomial((short) f2m.getK1(),
					(short) f2m.getK2(),
					(short) f2m.getK3());
		}
	}

	@Override
	public KeyGenerationParameters generateKeyParams(SecureRandom rnd) {
		// An incomplete set does not fail here but falls back to the named curve.
		if (isComplete()) {
			return new ECKeyGenerationParameters(toDomainParameters(), rnd);
		} else {
			return new ECKeyGenerationParameters(domainParametersFor(fieldType, fieldSize), rnd);
		}
	}

	public static KeyGenerationParameters createKeyGenerationParameters(byte format, short size, SecureRandom rnd) {
		// Format 5 becomes 11 and accepts only prime-field sizes; any other format becomes 9 and
		// accepts only binary-field sizes.
		format = format == 5 ? (byte) 11 : (byte) 9;
		return new ECKeyGenerationParameters(domainParametersFor(format, size), rnd);
	}

	public static ECDomainParameters domainParametersFor(byte keyFormat, short keySize) {
		String name = "";
		// The size alone picks the curve family, and the format must then match it, for example
		// size 160 with format 11 builds "secp160".
		switch (keySize) {
		case 256:
		case 192:
		case 160:
		case 128:
		case 112:
			// prime-field curves accept only formats 11 and 12
			if (keyFormat != 12 & keyFormat != 11) {
				IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_VALUE);
			}
			name = "secp" + keySize + "";
			break;
		case 193:
		case 163:
		case 131:
		case 113:
			// binary-field curves accept only formats 9 and 10
			if (keyFormat != 10 & keyFormat != 9) {
				IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_VALUE);
			}
			// For example, size 163 with format 9 builds "sect163".
			name = "sect" + keySize + "";
			break;
		default:
			IsoStatusException.throwStatus(IsoStatusException.ILLEGAL_VALUE);
		}

		X9ECParameters params = SECNamedCurves.getByName(name);

		return new ECDomainParameters(params.getCurve(), params.getG(), params.getN(), params.getH(), params.getSeed());
	}
}
