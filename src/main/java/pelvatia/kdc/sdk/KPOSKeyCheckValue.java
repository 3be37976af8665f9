/*
 * One key check value of a POS reader's key list: the key id, the 4-byte RSA check value and the
 * 3-byte check value of the single key.
 */
package pelvatia.kdc.sdk;

public class KPOSKeyCheckValue {

    private final short keyId;
    private final byte[] rsaKcv;
    private final byte[] singleSourceKcv;

    KPOSKeyCheckValue(short keyId, byte[] rsaKcv, byte[] singleSourceKcv) {
        this.keyId = keyId;
        this.rsaKcv = rsaKcv;
        this.singleSourceKcv = singleSourceKcv;
    }
}
