/*
 * Holds the integer codes for asymmetric key types, signature algorithms and asymmetric encryption
 * padding, as constants in nested interfaces; the Jitsealapi class itself has no fields or
 * methods. Each group is numbered on its own, so codes overlap across groups: 1 is TYPE_RSA,
 * ALG_ECDSA_SHA_224 and ALG_RSA_PKCS1 at once, and a code has meaning only within its group.
 * Within a group the numbers do not follow declaration order, so a code cannot be found by
 * counting lines.
 */
package cn.com.talvevo.iot.v2x;

public class Jitsealapi {

    //密码运算算法类型定义
    public interface ASYMM_KEY_TYPE {
        // RSA算法
        public static final int TYPE_RSA = 1;
        // SM2 算法
        public static final int TYPE_SM2 = 2;
        // ECC 算法
        public static final int TYPE_ECC_sect571r1 = 3;
        /**
         * The k1 curves are numbered after all r1 curves, so each k1 code is five above the r1
         * code for the same field size, e.g. sect409r1 is 4 and sect409k1 is 9, and sect163r2 (7)
         * pairs with sect163k1 (12).
         */
        public static final int TYPE_ECC_sect571k1 = 8;
        public static final int TYPE_ECC_sect409r1 = 4;
        public static final int TYPE_ECC_sect409k1 = 9;
        public static final int TYPE_ECC_sect283r1 = 5;
        public static final int TYPE_ECC_sect283k1 = 10;
        public static final int TYPE_ECC_sect233r1 = 6;
        public static final int TYPE_ECC_sect233k1 = 11;
        public static final int TYPE_ECC_sect163r2 = 7;
        public static final int TYPE_ECC_sect163k1 = 12;

        public static final int TYPE_ECC_secp521r1 = 13;
        public static final int TYPE_ECC_secp384r1 = 14;
        public static final int TYPE_ECC_secp256r1 = 15;
        public static final int TYPE_ECC_secp224r1 = 16;
        public static final int TYPE_ECC_secp192r1 = 17;

        /**
         * Brainpool codes run from 18 to 31 with r1 even and t1 odd, each t1 one above the r1 of
         * the same size, e.g. P256r1 is 24 and P256t1 is 25.
         */
        public static final int TYPE_ECC_brainpoolP160r1 = 18;
        public static final int TYPE_ECC_brainpoolP160t1 = 19;
        public static final int TYPE_ECC_brainpoolP192r1 = 20;
        public static final int TYPE_ECC_brainpoolP192t1 = 21;
        public static final int TYPE_ECC_brainpoolP224r1 = 22;
        public static final int TYPE_ECC_brainpoolP224t1 = 23;
        public static final int TYPE_ECC_brainpoolP256r1 = 24;
        public static final int TYPE_ECC_brainpoolP256t1 = 25;
        public static final int TYPE_ECC_brainpoolP320r1 = 26;
        public static final int TYPE_ECC_brainpoolP320t1 = 27;
        public static final int TYPE_ECC_brainpoolP384r1 = 28;
        public static final int TYPE_ECC_brainpoolP384t1 = 29;
        public static final int TYPE_ECC_brainpoolP512r1 = 30;
        public static final int TYPE_ECC_brainpoolP512t1 = 31;
    }

    //签名验签算法定义
    public interface SIGN_VRFY_ALGO {
        //ECDSA 签名
        public static final int ALG_ECDSA_SHA = 0;
        public static final int ALG_ECDSA_SHA_224 = 1;
        public static final int ALG_ECDSA_SHA_256 = 2;
        public static final int ALG_ECDSA_SHA_384 = 3;
        public static final int ALG_ECDSA_SHA_512 = 4;

        //RSA PKCS1 签名
        public static final int ALG_RSA_MD5_PKCS1 = 5;
        /**
         * PKCS1 codes are the odd numbers 5 to 15 and the PSS codes below are the even numbers 6
         * to 16, each PSS one above its PKCS1 twin, e.g. SHA-256 is 11 for PKCS1 and 12 for PSS.
         */
        public static final int ALG_RSA_SHA_PKCS1 = 7;
        public static final int ALG_RSA_SHA_224_PKCS1 = 9;
        public static final int ALG_RSA_SHA_256_PKCS1 = 11;
        public static final int ALG_RSA_SHA_384_PKCS1 = 13;
        public static final int ALG_RSA_SHA_512_PKCS1 = 15;

        //RSA PSS 签名
        public static final int ALG_RSA_MD5_PSS = 6;
        public static final int ALG_RSA_SHA_PSS = 8;
        public static final int ALG_RSA_SHA_224_PSS = 10;
        public static final int ALG_RSA_SHA_256_PSS = 12;
        public static final int ALG_RSA_SHA_384_PSS = 14;
        public static final int ALG_RSA_SHA_512_PSS = 16;

        //	SM2 签名
        public static final int ALG_SM2_SM3 = 17;
    }

    //加密解密算法定义 - 非对称密钥算法
    // 非对称密钥算法加密时，可选择加密填充类型。
    public interface ENC_DEC_ALGO {
        public static final int ALG_RSA_NOPAD = 0;
        public static final int ALG_RSA_PKCS1 = 1;
        public static final int ALG_RSA_PKCS1_OAEP = 2;
    }


}
