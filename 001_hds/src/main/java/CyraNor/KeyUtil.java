/*
 * Converts, encodes and formats keys, certificates and distinguished names for the
 * certificate-store and TLS code around it. Parsed JCA keys and certificates are first flattened
 * into byte-array holders (RsaKeyParameters, DsaKeyParameters, EcKeyParameters) by the build*Key
 * methods. Those holders feed the XML, PEM, PKCS#8, PKCS#12, JWK and PPK writers. The readers work
 * the other way, usually through a JwkHolder and a KeyParser. PKCS#12 creation chains key
 * generation, createMonitorForRsa for the signed certificate, and encryptPkcs12/computeHmacSha1
 * for the container. All members are static; the shared state is the regex holders and the
 * oidNames table, which the static initializer fills once and the DN methods read in both
 * directions.
 */
package CyraNor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Utility class for key-related functions.
 */
class KeyUtil {
    /**
     * Bit masks for the key-usage flags, paired by index with keyUsageNames: entry i is 0x80
     * shifted right by i, so index 0 (0x0080) pairs with "Digital Signatures" and index 7 (0x0001)
     * with "Encryption Only". When adding a flag, keep both arrays the same length and in the same
     * order.
     */
    public static final int[] keyUsageMasks = new int[] {
            0x0080,
            0x0040,
            0x0020,
            0x0010,
            0x0008,
            0x0004,
            0x0002,
            0x0001
    };

    /**
     * Display names that match keyUsageMasks position for position. Reordering one array without
     * the other mislabels every flag after the change.
     */
    public static final String[] keyUsageNames = new String[] {
            "Digital Signatures",
            "Key Authentication",
            "Key Encryption",
            "Data Encryption",
            "Key Agreement",
            "Certificate Signing",
            "Key Signing",
            "Encryption Only"
    };

    /**
     * Regular expression pattern for parsing PEM files.
     */
    public static PatternHolder pemPattern = new PatternHolder("((-{4,5})[ \\t]?BEGIN ((((?:(.+) )?(PRIVATE|PUBLIC)) KEY)|CERTIFICATE)[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)((?:.*:(?:[ \\t](?:[^\\\\\\r\\n]*(?:\\\\(?:\\r\\n|\\r|\\n)?)?)*)?(?:\\r\\n|\\r|\\n))*)(?:[\\r\\n|\\r|\\n]*)((?:[a-zA-Z0-9+/]+={0,2}(?:[\\r\\n|\\r|\\n]+))+)(\\2[ \\t]?END \\3[ \\t]?\\2)(?:[\\r\\n|\\r|\\n]*)", 6);

    /**
     * Regular expression pattern for parsing SSH public key files.
     */
    public static PatternHolder sshPublicKeyPattern = new PatternHolder("((ssh-(rsa|dsa|dss|ed25519|ed448))|(ecdsa-sha2-nistp(256|384|521))) ([a-zA-Z0-9+/]+={0,2})(?: (.*))?", 6);

    /**
     * Regular expression pattern for parsing PuTTY keys.
     */
    public static PatternHolder puttyKeyPattern = new PatternHolder("PuTTY-User-Key-File-(1|2):[ \\t]*((ssh-(rsa|dsa|dss|ed25519|ed448))|(ecdsa-sha2-nistp(256|384|521)))[ \\t]*(?:[\\r\\n|\\r|\\n]*)Encryption:[ \\t]*(aes256-cbc|none)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Comment:[ \\t]*(.*)[ \\t]*(?:[\\r\\n|\\r|\\n]*)Public-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-Lines:[ \\t]*(\\d+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)([a-zA-Z0-9+/\\s]+={0,2})[ \\t]*(?:[\\r\\n|\\r|\\n]*)Private-MAC:[ \\t]*([a-zA-Z0-9]+)[ \\t]*(?:[\\r\\n|\\r|\\n]*)", 6);

    /**
     * Hashtable for mapping OID codes to descriptions.
     */
    protected static Hashtable oidNames = new Hashtable();

    public static int counter = 0;

    /**
     * Fills oidNames once at class load, and every DN method here depends on it.
     * attributeNameToOid searches the table in reverse, so each short name must stay unique or the
     * reverse lookup returns whichever OID the enumeration reaches first.
     */
    static
    {
        HashtableUtils.put(oidNames, "1.2.840.113549.1.9.1", "E");
        HashtableUtils.put(oidNames, "2.5.4.3", "CN");
        HashtableUtils.put(oidNames, "2.5.4.6", "C");
        HashtableUtils.put(oidNames, "2.5.4.7", "L");
        HashtableUtils.put(oidNames, "2.5.4.8", "S");
        HashtableUtils.put(oidNames, "2.5.4.9", "STREET");
        HashtableUtils.put(oidNames, "2.5.4.10", "O");
        HashtableUtils.put(oidNames, "2.5.4.11", "OU");
        HashtableUtils.put(oidNames, "2.5.4.12", "T");
        HashtableUtils.put(oidNames, "2.5.4.17", "PostalCode");
        HashtableUtils.put(oidNames, "2.5.4.4", "SN");
        HashtableUtils.put(oidNames, "2.5.4.42", "G");
        HashtableUtils.put(oidNames, "2.5.4.43", "I");
        HashtableUtils.put(oidNames, "0.9.2342.19200300.100.1.2.25", "DC");
        HashtableUtils.put(oidNames, "0.9.2342.19200300.100.1.1", "UID");
        HashtableUtils.put(oidNames, "2.5.4.5", "SERIALNUMBER");
    }

    /**
     * Converts ASN.1 Time/GeneralizedTime to a Date object.
     * @param nType The ASN.1 time type (24 for GeneralizedTime).
     * @param sTime ASN.1 time.
     * @return A Date object corresponding to the specified ASN.1 time.
     */
    public static Date parseTime(int nType, String sTime)
    {
        // Tag 24 input may carry hour, minute or second precision, with or without a fraction and
        // a trailing Z. Each listed pattern is therefore offered to DateUtils.parseWithFormats.
        if (nType == 24)
        {
            // YYYYMMDDhhmmss.ddd
            return DateUtils.parseWithFormats(sTime, new String[] {
                    "yyyyMMddHH", "yyyyMMddHHmm", "yyyyMMddHHmmss", "yyyyMMddHHmmss.SSS",
                    "yyyyMMddHH'Z'", "yyyyMMddHHmm'Z'", "yyyyMMddHHmmss'Z'", "yyyyMMddHHmmss.SS'Z'",
                    "yyyyMMddHHmmss.SSS'Z'"}, true);
        }

        // YYMMDDhhmmssZ
        if (SnmpUtil.parseInt(sTime.substring(0, 2)) < 50)
            sTime = "20" + sTime;

        // Two-digit-year input whose year field is 00–49 gets "20" prefixed just above, so
        // "300101120000Z" reaches DateUtils.parseTime as "20300101120000Z". Years 50–99 are passed
        // on unchanged, and input shorter than two characters makes substring throw.
        return DateUtils.parseTime(sTime);
    }

    /**
     * Returns a descriptive name for the specified OID.
     * @param sOid The OID to look up.
     * @return A descriptive name for the specified OID.
     */
    public static String getOidName(String sOid)
    {
        // Returns null for OIDs not in oidNames. formatDistinguishedName and
        // normalizeDistinguishedName use that null to decide whether to keep the dotted form.
        return (String)HashtableUtils.get(oidNames, sOid);
    }

    /**
     * Converts a string to a DistinguishedName structure.
     * @param sDistName A distinguished name string.
     * @return A DistinguishedName structure corresponding to the specified string.
     */
    public static DistinguishedName parseDistinguishedName(String sDistName)
    {
        // Scans the string once as a two-state machine. Characters before '=' build the attribute
        // name; characters after it build the value until an unquoted comma or the end of input,
        // and then one single-attribute RDN is appended. Example: "CN=host1, O=\"A, B\"" yields
        // CN=host1 and O with value "A, B" including its quotes, because the comma inside the
        // quotes is not a separator.
        DistinguishedName distName = new DistinguishedName();
        StringBuffer attrName = new StringBuffer();
        StringBuffer attrValue = new StringBuffer();
        // Starts in name mode. A string with no '=' never leaves it, so nothing is emitted and an
        // empty DistinguishedName is returned.
        boolean readingName = true;
        // Tracks double quotes so that commas between them stay in the value. The quote characters
        // themselves are copied into the value too.
        boolean inQuotedString = false;
        // Set when an RDN is complete and checked after every value-mode character, so the final
        // RDN is flushed on the last character even without a trailing comma.
        boolean ending = false;

        for (int i=0; i<sDistName.length(); i++)
        {
            char chr = sDistName.charAt(i);

            if (readingName)
            {
                // Spaces are dropped anywhere in the name, so " O" after a comma becomes "O".
                // Value spaces are kept, leading ones included.
                if (chr == '=')
                    readingName = false;
                else if (chr != ' ')
                    attrName.append(chr);
            }
            else
            {
                if (inQuotedString)
                {
                    // The closing quote ends quoting and is kept in the value.
                    // formatDistinguishedName later sees a value that already starts and ends with
                    // a quote and adds no more.
                    if (chr == '"')
                    {
                        inQuotedString = false;
                        attrValue.append(chr);
                    }
                    else attrValue.append(chr);
                }
                else
                {
                    if (chr == '"')
                    {
                        inQuotedString = true;
                        attrValue.append(chr);
                    }
                    else if (chr == ',')
                    {
                        // An unquoted comma closes the current RDN and switches back to name mode.
                        // The comma itself is not stored.
                        readingName = true;
                        ending = true;
                    }
                    else attrValue.append(chr);
                }

                // Only reached for characters read in value mode. An input that ends right after
                // '=' (e.g. "CN=") therefore emits nothing for that attribute.
                if (i == sDistName.length()-1)
                    ending = true;

                if (ending)
                {
                    AttributeValue rdn = new AttributeValue();
                    // Known short names become their OID through the reverse table. Unknown names,
                    // including dotted OIDs typed directly, pass through unchanged.
                    rdn.type.oid = attributeNameToOid(attrName.toString());
                    // The ASN.1 string tag is chosen from the OID: lookupOidByName returns 22 for
                    // the four OIDs it lists and 19 for all others.
                    rdn.value.tag = lookupOidByName(rdn.type.oid);
                    // The value text is encoded exactly as collected, quotes and spaces included,
                    // since nothing is trimmed.
                    rdn.value.data = SnmpUtil.encodeValue(attrValue.toString());

                    // Each RDN gets its own set holding one attribute, so a '+' in the input is
                    // not treated as a multi-value separator; it stays inside the value text.
                    AttributeList set = new AttributeList();
                    set.add(rdn);
                    distName.add(set);

                    ending = false;
                    // Fresh buffers for the next RDN. Reusing the old ones would prefix the next
                    // name and value with the previous ones.
                    attrName = new StringBuffer();
                    attrValue = new StringBuffer();
                }
            }
        }

        return distName;
    }

    /**
     * Writes a distinguished name in X.509 format.
     * @param distName A distinguished name structure.
     * @return The specified distinguished name, formatted according to X.509 guidelines.
     */
    public static String formatDistinguishedName(DistinguishedName distName)
    {
        // Delegates with hex output off, so unknown attribute OIDs print their decoded string
        // values under the dotted OID.
        return formatDistinguishedName(distName, false);
    }

    /**
     * Writes a distinguished name in X.509 format.
     * @param distName A distinguished name structure.
     * @param bAllowHexValues Specifies whether to format unrecognized attributes as hex values.
     * @return The specified distinguished name, formatted according to X.509 guidelines.
     */
    public static String formatDistinguishedName(DistinguishedName distName, boolean bAllowHexValues)
    {
        // Walks every RDN set and every attribute inside it, flattening them in stored order into
        // one ", "-separated string; attributes of a multi-valued RDN come out as separate pairs.
        Vector rdns = distName.items;
        String sDistName = "";

        for (int i=0; i<rdns.size(); i++)
        {
            Vector atvs = ((AttributeList)rdns.get(i)).items;

            for (int j=0; j<atvs.size(); j++)
            {
                AttributeValue av = (AttributeValue)atvs.get(j);
                String sAttrType = av.type.oid;
                String sAttrValue;
                boolean bUseName = false;

                if (KeyUtil.getOidName(sAttrType) != null)
                {
                    sAttrType = KeyUtil.getOidName(sAttrType);
                    bUseName = true;
                }

                // The "#" plus hex of the value's full DER encoding is used only for unrecognized
                // OIDs and only when the caller asks; parseCsr asks for it to fill the subject-hex
                // field.
                if (!bUseName && bAllowHexValues)
                    sAttrValue = "#" + SnmpUtil.toHex(av.value.toDer().bytes);
                else
                {
                    // Tag 30 values hold big-endian UTF-16, so they are decoded as UTF-16BE. Every
                    // other tag goes through SnmpUtil.bytesToString.
                    if (av.value.tag == 30)
                        sAttrValue = SnmpUtil.decodeString(av.value.data, "UTF-16BE");
                    else sAttrValue = SnmpUtil.bytesToString(av.value.data);
                }

                // A value containing a comma is quoted so the output can be split on commas again.
                // A value that already starts or ends with a quote, as parseDistinguishedName
                // keeps them, is left alone.
                if (sAttrValue.indexOf(",") >= 0)
                {
                    if (!sAttrValue.startsWith("\"") && !sAttrValue.endsWith("\""))
                    {
                        sAttrValue = "\"" + sAttrValue + "\"";
                    }
                }

                // ", " is added only between pairs, so an empty DN yields an empty string.
                sDistName = sDistName + (sDistName.length() > 0 ? ", " : "") + sAttrType + "=" + sAttrValue;
            }
        }

        return sDistName;
    }

    /**
     * Reverse lookup in oidNames by linear scan with a case-sensitive compare, so "cn" stays "cn"
     * and is later written as a literal attribute type. Returns the input unchanged when nothing
     * matches.
     */
    private static String attributeNameToOid(String sName)
    {
        KeyEnumeration keys = HashtableUtils.keys(oidNames);

        while (keys.hasMore())
        {
            String sOid = (String)keys.next();

            if (sName.equals((String)HashtableUtils.get(oidNames, sOid)))
                return sOid;
        }

        return sName;
    }

    /**
     * Takes an OID, not a name, and returns an ASN.1 string tag for its value. It gives 22 for the
     * four listed OIDs (among them the ones oidNames maps to E and DC) and 19 for everything else.
     */
    private static int lookupOidByName(String sName)
    {
        if (sName.equals("1.2.840.113549.1.9.1") || sName.equals("0.9.2342.19200300.100.1.2.25")
                || sName.equals("0.9.2342.19200300.100.1.3") || sName.equals("1.2.840.113549.1.9.2"))
        {
            return 22;
        }

        return 19;
    }

    /**
     * Converts a Date object to an ASN.1 time string.
     * @param time A Date object.
     * @return An ASN.1 time converted from the specified Date object.
     */
    public static String formatTime(Date time)
    {
        // return the shorter format unless the year is >= 2050.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyMMddHHmmss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The Z of the UTCTime text is appended here; it is not produced by the pattern.
        String sUtc = utcFormat.format(time) + "Z";
        SimpleDateFormat generalFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        generalFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String sGeneral = generalFormat.format(time) + "Z";
        // Chooses by the four-digit year: 2049-12-31 23:59:59 GMT gives "491231235959Z", while
        // 2050-01-01 00:00:00 gives "20500101000000Z". A string comparison is enough because both
        // operands are four digits.
        return (sGeneral.substring(0, 4).compareTo("2050") < 0) ? sUtc : sGeneral;
    }

    /**
     * Converts a certificate to an RSA key.
     * @param certificate The certificate.
     * @return An RSA private/public key pair corresponding to the specified certificate, or null
     * if the certificate contains no RSA keys.
     */
    public static Object toRsaKey(Certificate2 certificate)
    {
        // Includes the private key whenever the certificate has one.
        return toRsaKey(certificate, false);
    }

    /**
     * Converts a certificate to an RSA key.
     * @param certificate The certificate.
     * @param bPublicOnly Specifies whether to extract the public key only.
     * @return An RSA private/public key pair corresponding to the specified certificate, or null
     * if the certificate contains no RSA keys.
     */
    public static Object toRsaKey(Certificate2 certificate, boolean bPublicOnly)
    {
        // With bPublicOnly the private key is never requested from the certificate, so its cast is
        // skipped as well.
        RSAPrivateKey rsaPrivateKey = bPublicOnly ? null : (RSAPrivateKey)certificate.getPrivateKey();
        RSAPublicKey rsaPublicKey = (RSAPublicKey)certificate.getPublicKey();

        // An empty public-key string marks a certificate without a usable public key, so the
        // public half is dropped even if getPublicKey returned an object.
        if (certificate.getPublicKeyString().length() <= 0)
            rsaPublicKey = null;

        // The private half is likewise discarded when hasPrivateKey is false, whatever
        // getPrivateKey returned. With both halves null, buildRsaKey returns null and keyToXml
        // prints nothing.
        if (!certificate.hasPrivateKey())
            rsaPrivateKey = null;

        return buildRsaKey(rsaPrivateKey, rsaPublicKey);
    }

    /**
     * Builds an RSA key cache.
     * @param rsaPrivateKey An RSA private key.
     * @param rsaPublicKey An RSA public key.
     * @return An RSA key cache whose parameters were extracted from the specified keys.
     */
    public static Object buildRsaKey(RSAPrivateKey rsaPrivateKey, RSAPublicKey rsaPublicKey)
    {
        // Returns null only when both inputs are null. Otherwise it returns a holder with
        // whichever fields the keys supply, each in BigInteger.toByteArray form (see
        // toUnsignedBytes).
        if (rsaPrivateKey == null && rsaPublicKey == null)
            return null;

        RsaKeyParameters rsaKeyCache = new RsaKeyParameters();

        // Public fields are filled first. The private branch then overwrites modulus and, for CRT
        // keys, publicExponent, so private-key values win when both keys are given.
        if (rsaPublicKey != null)
        {
            rsaKeyCache.modulus = KeyUtil.toUnsignedBytes(rsaPublicKey.getModulus());
            rsaKeyCache.publicExponent = KeyUtil.toUnsignedBytes(rsaPublicKey.getPublicExponent());
        }

        if (rsaPrivateKey != null)
        {
            rsaKeyCache.modulus = KeyUtil.toUnsignedBytes(rsaPrivateKey.getModulus());
            rsaKeyCache.privateExponent = KeyUtil.toUnsignedBytes(rsaPrivateKey.getPrivateExponent());

            // Only CRT private keys carry primes and exponents. A plain RSAPrivateKey leaves
            // primeP through coefficient null, and appendXmlElement then omits those XML elements.
            if (rsaPrivateKey instanceof RSAPrivateCrtKey)
            {
                RSAPrivateCrtKey rsaCrtKey = (RSAPrivateCrtKey)rsaPrivateKey;
                rsaKeyCache.publicExponent = KeyUtil.toUnsignedBytes(rsaCrtKey.getPublicExponent());
                rsaKeyCache.primeP = KeyUtil.toUnsignedBytes(rsaCrtKey.getPrimeP());
                rsaKeyCache.primeQ = KeyUtil.toUnsignedBytes(rsaCrtKey.getPrimeQ());
                rsaKeyCache.exponentP = KeyUtil.toUnsignedBytes(rsaCrtKey.getPrimeExponentP());
                rsaKeyCache.exponentQ = KeyUtil.toUnsignedBytes(rsaCrtKey.getPrimeExponentQ());
                rsaKeyCache.coefficient = KeyUtil.toUnsignedBytes(rsaCrtKey.getCrtCoefficient());
            }
        }

        return rsaKeyCache;
    }

    /**
     * Converts a certificate to a DSA key.
     * @param certificate The certificate.
     * @return A DSA private/public key pair corresponding to the specified certificate.
     */
    public static Object toDsaKey(Certificate2 certificate)
    {
        // Unlike toRsaKey there is no public-only option. The private key is fetched and cast
        // whenever present, then cleared by the hasPrivateKey check.
        DSAPrivateKey dsaPrivateKey = (DSAPrivateKey)certificate.getPrivateKey();
        DSAPublicKey dsaPublicKey = (DSAPublicKey)certificate.getPublicKey();

        if (certificate.getPublicKeyString().length() <= 0)
            dsaPublicKey = null;

        if (!certificate.hasPrivateKey())
            dsaPrivateKey = null;

        return buildDsaKey(dsaPrivateKey, dsaPublicKey);
    }

    /**
     * Builds a DSA key cache.
     * @param dsaPrivateKey A DSA private key.
     * @param dsaPublicKey A DSA public key.
     * @return A DSA key cache whose parameters were extracted from the specified keys.
     */
    public static Object buildDsaKey(DSAPrivateKey dsaPrivateKey, DSAPublicKey dsaPublicKey)
    {
        // Null when both keys are null. Otherwise y comes from the public key, x from the private
        // key, and p, q and g from the domain parameters.
        if (dsaPrivateKey == null && dsaPublicKey == null)
            return null;

        DsaKeyParameters dsaParams = new DsaKeyParameters();
        DSAParams params = null;

        if (dsaPublicKey != null)
        {
            dsaParams.y = KeyUtil.toUnsignedBytes(dsaPublicKey.getY());
            params = dsaPublicKey.getParams();
        }

        if (dsaPrivateKey != null)
        {
            dsaParams.x = KeyUtil.toUnsignedBytes(dsaPrivateKey.getX());
            // When both keys are present, the private key's domain parameters replace the public
            // key's, so p, q and g come from the private key.
            params = dsaPrivateKey.getParams();
        }

        // Keys without parameters leave p, q and g null. normalizeDsaParams reads p.length, so
        // such holders must not reach dsaToXml or createMonitorForRsa.
        if (params != null)
        {
            dsaParams.p = KeyUtil.toUnsignedBytes(params.getP());
            dsaParams.g = KeyUtil.toUnsignedBytes(params.getG());
            dsaParams.q = KeyUtil.toUnsignedBytes(params.getQ());
        }

        return dsaParams;
    }

    /**
     * Converts a certificate to an EC key.
     * @param certificate The certificate.
     * @return An EC private/public key pair corresponding to the specified certificate.
     */
    public static Object toEcKey(Certificate2 certificate)
    {
        // Same null-clearing rules as toDsaKey. The casts throw ClassCastException for a non-EC
        // certificate, so callers select this method by key algorithm type (verifySignature uses
        // it for type 3).
        ECPrivateKey ecPrivateKey = (ECPrivateKey)certificate.getPrivateKey();
        ECPublicKey ecPublicKey = (ECPublicKey)certificate.getPublicKey();

        if (certificate.getPublicKeyString().length() <= 0)
            ecPublicKey = null;

        if (!certificate.hasPrivateKey())
            ecPrivateKey = null;

        return buildEcKey(ecPrivateKey, ecPublicKey);
    }

    /**
     * Build an EC key cache.
     * @param ecPrivateKey An EC private key.
     * @param ecPublicKey An EC public key.
     * @return An EC key cache whose parameters were extracted from the specified keys.
     */
    public static Object buildEcKey(ECPrivateKey ecPrivateKey, ECPublicKey ecPublicKey)
    {
        if (ecPrivateKey == null && ecPublicKey == null)
            return null;

        EcKeyParameters ecParams = new EcKeyParameters();
        ECParameterSpec params = null;
        // -1 means the curve is not yet known. curveFromSpec may also return -1 for an
        // unrecognized spec, which is rejected below once parameters have been seen.
        int nCurve = -1;

        if (ecPrivateKey != null)
        {
            params = ecPrivateKey.getParams();
            nCurve = EcHolder.curveFromSpec(params);
            // The scalar S is left-padded to the curve's coordinate length so fixed-width encoders
            // get the byte count they use. A scalar with leading zero bytes comes back from
            // toByteArray shorter than that length and is padded here.
            ecParams.privateKey = EcKeyParameters.padToLength(KeyUtil.toUnsignedBytes(ecPrivateKey.getS()),
                    EcdhEngine.coordinateLength(nCurve));
        }

        if (ecPublicKey != null)
        {
            params = ecPublicKey.getParams();
            // A curve already found from the private key is kept; the public key's spec is
            // consulted only when there was no private key.
            if (nCurve == -1) nCurve = EcHolder.curveFromSpec(params);

            // Affine X and Y are padded to the same width, matching what encodeEcKeyPem and
            // EcHolder.encodePoint later concatenate.
            ecParams.x = EcKeyParameters.padToLength(KeyUtil.toUnsignedBytes(ecPublicKey.getW().getAffineX()),
                    EcdhEngine.coordinateLength(nCurve));
            ecParams.y = EcKeyParameters.padToLength(KeyUtil.toUnsignedBytes(ecPublicKey.getW().getAffineY()),
                    EcdhEngine.coordinateLength(nCurve));
        }

        // A curve that curveFromSpec could not map is reported as code 280 instead of producing a
        // holder with curve -1.
        if (params != null)
        {
            if (nCurve == -1)
                throw new SnmpException(280, "Error decoding key: unsupported EC curve.");

            ecParams.curve = nCurve;
        }

        return ecParams;
    }

    /**
     * Converts a certificate to an EdDSA key.
     * @param certificate The certificate.
     * @return An EdDSA private/public key pair corresponding to the specified certificate.
     */
    public static Object toEdKey(Certificate2 certificate)
    {
        // EdDSA keys are this library's EdPrivateKeyParameters and EdPublicKeyParameters types,
        // not JCA interfaces. The same empty-string and hasPrivateKey checks decide which halves
        // survive.
        EdPrivateKeyParameters edPrivateKey = (EdPrivateKeyParameters)certificate.getPrivateKey();
        EdPublicKeyParameters edPublicKey = (EdPublicKeyParameters)certificate.getPublicKey();

        if (certificate.getPublicKeyString().length() <= 0)
            edPublicKey = null;

        if (!certificate.hasPrivateKey())
            edPrivateKey = null;

        return buildEdKey(edPrivateKey, edPublicKey);
    }

    /**
     * Builds an EcKeyParameters holder for Edwards keys, filling the raw edPrivateKey and
     * edPublicKey bytes instead of x, y and privateKey. The curve id is taken from the private key
     * first, then the public key; an id of -1 raises code 280, and null is returned when both
     * inputs are null.
     */
    public static Object buildEdKey(EdPrivateKeyParameters edPrivateKey, EdPublicKeyParameters edPublicKey)
    {
        if (edPrivateKey == null && edPublicKey == null)
            return null;

        EcKeyParameters keyCache = new EcKeyParameters();
        EdCurve curve = null;
        int nCurve = -1;

        if (edPrivateKey != null)
        {
            curve = edPrivateKey.getCurve();
            nCurve = curve.getId();
            keyCache.edPrivateKey = edPrivateKey.getKeyBytes();
        }

        if (edPublicKey != null)
        {
            curve = edPublicKey.getCurve();
            if (nCurve == -1) nCurve = curve.getId();

            keyCache.edPublicKey = edPublicKey.getKeyBytes();
        }

        if (curve != null)
        {
            if (nCurve == -1)
                throw new SnmpException(280, "Error decoding key: unsupported EdDSA curve.");

            keyCache.curve = nCurve;
        }

        return keyCache;
    }

    /**
     * Rounds p's bit length down to a multiple of 64 after adding one byte's worth, so a
     * toByteArray sign byte does not push the size up. A 129-byte p gives (1032+8)/64*64 = 1024
     * bits, and a 128-byte p gives (1024+8)/64*64 = 1024 too.
     */
    public static void normalizeDsaParams(DsaKeyParameters params)
    {
        int l = (params.p.length * 8 + 8) / 64 * 64;

        // y, g and p are forced to l/8 bytes. padBytes drops leading bytes when an array is too
        // long (the sign byte) and left-pads with zeros when it is short, so a 1024-bit p ends up
        // exactly 128 bytes.
        params.y = KeyUtil.padBytes(l / 8, params.y);
        params.g = KeyUtil.padBytes(l / 8, params.g);
        params.p = KeyUtil.padBytes(l / 8, params.p);

        int n;

        // The subgroup size N follows p's length: 160 bits below 2048 and 256 at 3072 and above.
        // For 2048-bit p both 224 and 256 occur, so a q of 31–33 bytes (sign byte included) picks
        // 256 and anything else picks 224.
        if (l < 2048)
        {
            n = 160;
        }
        else if (l < 3072)
        {
            if (params.q.length <= 33 && params.q.length >= 31)
                n = 256;
            else n = 224;
        }
        else n = 256;

        // q and x share N/8 bytes, e.g. 20 bytes for a 1024-bit key. padBytes passes a null x
        // through, so public-only holders are accepted here.
        params.q = KeyUtil.padBytes(n / 8, params.q);
        params.x = KeyUtil.padBytes(n / 8, params.x);
    }

    public static void normalizeRsaParams(RsaKeyParameters rsaKeyCache)
    {
        // round the modulus length to a multiple of 64 bits and pad the parameters to match.
        if (rsaKeyCache.modulus == null)
            return;

        // Rounds the modulus byte count to the nearest multiple of 8 bytes, rounding up when the
        // remainder is 4 or more, and converts to bits. 257 bytes (2048 bits plus a sign byte)
        // gives 256 bytes and 255 bytes also gives 256, so lenMod is 2048 in both cases.
        int lenMod = (rsaKeyCache.modulus.length - rsaKeyCache.modulus.length % 8
                + (rsaKeyCache.modulus.length % 8 < 4 ? 0 : 8)) * 8;

        // The modulus and d are fitted to the full length and the CRT values to half of it: a
        // 2048-bit key yields 256-byte n and d and 128-byte p, q, dP, dQ and qInv. publicExponent
        // is not touched, null fields stay null, and the holder is modified in place, so callers
        // see the trimmed arrays afterwards.
        rsaKeyCache.modulus = KeyUtil.padBytes(lenMod / 8, rsaKeyCache.modulus);
        rsaKeyCache.privateExponent = KeyUtil.padBytes(lenMod / 8, rsaKeyCache.privateExponent);
        rsaKeyCache.primeP = KeyUtil.padBytes(lenMod / 16, rsaKeyCache.primeP);
        rsaKeyCache.primeQ = KeyUtil.padBytes(lenMod / 16, rsaKeyCache.primeQ);
        rsaKeyCache.exponentQ = KeyUtil.padBytes(lenMod / 16, rsaKeyCache.exponentQ);
        rsaKeyCache.coefficient = KeyUtil.padBytes(lenMod / 16, rsaKeyCache.coefficient);
        rsaKeyCache.exponentP = KeyUtil.padBytes(lenMod / 16, rsaKeyCache.exponentP);
    }

    /**
     * Pads or shortens a byte array so that it is the specified length.
     * @param lenDest The length to which the byte array should be padded.
     * @param bytes The byte array.
     * @return A byte array of the specified length.
     */
    public static byte[] padBytes(int lenDest, byte[] bytes)
    {
        // Null in gives null out, which lets the normalize methods pass optional fields through.
        if (bytes == null)
            return null;

        int lenDiff = lenDest - bytes.length;

        // A matching length returns the caller's own array rather than a copy; every other length
        // returns a new array.
        if (lenDiff == 0)
            return bytes;

        byte[] dest = new byte[bytes.length + lenDiff];

        // Growing copies the input to the right end and leaves zeros in front, e.g. {1,2} to 4
        // bytes gives {0,0,1,2}. Shrinking drops high-order bytes, e.g. {0,1,2,3,4} to 4 gives
        // {1,2,3,4}, so the numeric value survives only when the dropped bytes are zero.
        if (lenDiff > 0)
            System.arraycopy(bytes, 0, dest, lenDiff, bytes.length);
        else System.arraycopy(bytes, -lenDiff, dest, 0, dest.length);

        return dest;
    }

    /**
     * Formats a key from a certificate to XML.  The certificate can be of the RSA or DSA
     * algorithm type.
     * @param certificate A Certificate2 object.
     * @param bIncludePrivate true to include the private key, or false to include the public
     * key only.
     * @return An XML representation of the specified certificate's private or public key.
     */
    public static String keyToXml(Certificate2 certificate, boolean bIncludePrivate)
    {
        // A null certificate yields an empty string rather than an exception.
        if (certificate == null)
            return "";

        // Key algorithm type 1 is handled as RSA and 2 as DSA, matching the casts below. Every
        // other type returns an empty string.
        if (certificate.getKeyAlgorithmType() == 1)
        {
            // Uses toRsaKey with the private key included even when bIncludePrivate is false; the
            // flag only decides which elements rsaToXml writes.
            Object rsaKeyParams = toRsaKey(certificate);
            if (rsaKeyParams == null) return "";

            return rsaToXml((RsaKeyParameters)rsaKeyParams, bIncludePrivate);
        }
        else if (certificate.getKeyAlgorithmType() == 2)
        {
            Object dsaKeyParams = toDsaKey(certificate);
            if (dsaKeyParams == null) return "";

            return dsaToXml((DsaKeyParameters)dsaKeyParams, bIncludePrivate);
        }

        return "";
    }

    /**
     * Formats an RSA private/public key pair as XML.
     * @param p An RSA key cache.
     * @param bIncludePrivate true to include the private key, or false to include the public
     * key only.
     * @return An XML representation of the specified RSA caches's private or public key.
     */
    public static String rsaToXml(RsaKeyParameters p, boolean bIncludePrivate)
    {
        StringBuffer sb = new StringBuffer();
        // Normalizing first trims BigInteger sign bytes and fixes the field widths, so each Base64
        // value encodes a fixed-width unsigned number. It rewrites the caller's holder.
        normalizeRsaParams(p);

        sb.append("<RSAKeyValue>");
        KeyUtil.appendXmlElement(sb, "Modulus", p.modulus);
        KeyUtil.appendXmlElement(sb, "Exponent", p.publicExponent);

        // Private elements are written in the order P, Q, DP, DQ, InverseQ, D. Any that are null
        // or empty are omitted by appendXmlElement.
        if (bIncludePrivate)
        {
            KeyUtil.appendXmlElement(sb, "P", p.primeP);
            KeyUtil.appendXmlElement(sb, "Q", p.primeQ);
            KeyUtil.appendXmlElement(sb, "DP", p.exponentP);
            KeyUtil.appendXmlElement(sb, "DQ", p.exponentQ);
            KeyUtil.appendXmlElement(sb, "InverseQ", p.coefficient);
            KeyUtil.appendXmlElement(sb, "D", p.privateExponent);
        }

        sb.append("</RSAKeyValue>");
        return sb.toString();
    }

    /**
     * Formats a DSA private/public key pair as XML.
     * @param p A DSA key cache.
     * @param bIncludePrivate true to include the private key, or false to include the public
     * key only.
     * @return An XML representation of the specified DSA caches's private or public key.
     */
    public static String dsaToXml(DsaKeyParameters p, boolean bIncludePrivate)
    {
        // Normalization reads p.length, so p must be set, and it changes the holder in place.
        KeyUtil.normalizeDsaParams(p);

        StringBuffer sb = new StringBuffer();

        sb.append("<DSAKeyValue>");

        KeyUtil.appendXmlElement(sb, "P", p.p);
        KeyUtil.appendXmlElement(sb, "Q", p.q);
        KeyUtil.appendXmlElement(sb, "G", p.g);
        KeyUtil.appendXmlElement(sb, "Y", p.y);
        // J is written only if the holder has it. buildDsaKey never sets j, so certificate-derived
        // keys skip this element.
        KeyUtil.appendXmlElement(sb, "J", p.j);

        if (bIncludePrivate)
            KeyUtil.appendXmlElement(sb, "X", p.x);

        sb.append("</DSAKeyValue>");
        return sb.toString();
    }

    /**
     * Writes <Name>base64</Name> using SnmpUtil.base64Encode, or nothing for a null or empty
     * array, so absent optional fields leave no empty tags.
     */
    private static void appendXmlElement(StringBuffer sb, String sName, byte[] bytes)
    {
        if (bytes == null || bytes.length <= 0)
            return;

        sb.append("<" + sName + ">");
        sb.append(SnmpUtil.toText(SnmpUtil.base64Encode(bytes, false)));
        sb.append("</" + sName + ">");
    }

    /**
     * Passes null through and otherwise returns BigInteger.toByteArray, the two's-complement form.
     * A value whose top bit is set gains a leading 0x00, e.g. 255 becomes {0x00, 0xFF];
     * normalizeRsaParams and normalizeDsaParams strip that byte later through padBytes.
     */
    private static byte[] toUnsignedBytes(BigInteger bi)
    {
        if (bi == null)
            return null;

        return bi.toByteArray();
    }

    /**
     * Creates a key store instance.
     * @param nFormat The format of the key store (2 or 3 for PKCS #12, otherwise JKS).
     * @param sProvider The name of the security provider, or null or empty to use the default
     * provider.
     * @return An uninitialized KeyStore object of the specified format.
     */
    public static KeyStore openKeyStore(int nFormat, String sProvider)
    {
        // Defaults to JKS, so every format code other than 2 or 3, including the explicitly listed
        // 4 and 5, opens a JKS store.
        String sFormat = "jks";

        switch (nFormat)
        {
            case 2:
            case 3:
                sFormat = "pkcs12";
                break;

            case 4:
            case 5:
                sFormat = "jks";
                break;
        }

        KeyStore keyStore;

        try
        {
            // A null or empty provider uses the default JCA provider lookup; a named provider that
            // is not installed fails here.
            if (sProvider == null || sProvider.length() <= 0)
                keyStore = KeyStore.getInstance(sFormat);
            else keyStore = KeyStore.getInstance(sFormat, sProvider);
        }
        catch (Exception e)
        {
            // Any lookup failure, such as an unknown type or provider, becomes SnmpException code
            // 271 with the original message appended.
            String sMessage = "Cannot open certificate store: " + SnmpException.messageOf(e);
            throw new SnmpException(271, sMessage);
        }

        // The store is returned unloaded, so the caller must call load before using it.
        return keyStore;
    }

    /**
     * Reads file contents into a byte array.
     * @param sFileName The name of the file to read.
     * @return The contents of the specified file.
     */
    public static byte[] readFileStrict(String sFileName)
    {
        FileInputStream inputStream;

        try
        {
            // Opening the file first means a missing or unreadable file reports code 303, distinct
            // from the 305 used for read failures below.
            inputStream = new FileInputStream(sFileName);
        }
        catch (IOException e)
        {
            String sMessage = "Could not open file (" + sFileName + ").";
            throw new SnmpException(303, sMessage);
        }

        File file = new File(sFileName);
        // The buffer is sized from File.length cast to int; bytes appended to the file after this
        // point are not read.
        int nLength = (int)file.length();

        byte[] bytes = new byte[nLength];
        int nOffset = 0, nSize;

        try
        {
            // read may return fewer bytes than asked, so the loop advances nOffset until the
            // buffer is full or read returns -1. For an empty file the zero-length read returns 0
            // and the loop stops at once.
            while ((nSize = inputStream.read(bytes, nOffset, bytes.length - nOffset)) > 0
                    && nOffset < bytes.length)
            {
                nOffset += nSize;
            }
        }
        catch (IOException e)
        {
            throw new SnmpException(305, "Could not read file contents (" + sFileName + ").");
        }
        finally
        {
            // close the file stream.
            try { inputStream.close(); } catch (IOException e) {}
        }

        // Stopping short of the recorded length means the file ended early. That is reported as
        // code 305 instead of returning a buffer that is partly zeros.
        if (nOffset < bytes.length)
        {
            String sMessage = "Could not read file contents: reached unexpected EOF (" + sFileName + ").";
            throw new SnmpException(305, sMessage);
        }

        return bytes;
    }

    /**
     * Computes a hash of the specified data and returns it as an encoded string.
     * @param sAlgorithm The hashing algorithm to use.
     * @param bytes Data to hash.
     * @return The encoded hash, or an empty string if there is no data.
     */
    public static String computeMac(String sAlgorithm, byte[] bytes)
    {
        // Null and empty data both return "" without hashing.
        if (bytes == null || bytes.length == 0)
            return "";

        byte[] macBytes = CryptoConstants.EMPTY_BYTES;

        try
        {
            // DigestEngine.forName chooses the hash by name. An unknown name or a hashing error is
            // rethrown as SnmpException with the original message.
            macBytes = DigestEngine.forName(sAlgorithm).computeHash(bytes);
        }
        catch (Exception e)
        {
            throw new SnmpException(SnmpException.messageOf(e));
        }

        // The digest is not returned raw: it goes through SnmpUtil.encodeBytes in mode 8, and the
        // caller receives those encoded bytes as text.
        byte[] macCode = SnmpUtil.encodeBytes(8, macBytes, 0, macBytes.length);
        return SnmpUtil.bytesToString(macCode);
    }

    /**
     * Matches pemPattern against the text. Group 2 captures the four or five dashes, group 3 the
     * label (CERTIFICATE or "... PRIVATE/PUBLIC KEY") that the END line must repeat through the
     * backreference, group 8 optional colon headers such as Proc-Type, and group 9 the Base64
     * body. On a match the body goes through ensureSignByte; input with no PEM armour is returned
     * unchanged, so DER passes straight through.
     */
    protected static byte[] unwrapPem(byte[] bytes)
    {
        // convert the bytes to a string.
        String sPemData = SnmpUtil.toText(bytes);
        HcpStorageRecord matchInfo = pemPattern.match(sPemData);

        // if there is a PEM header at the beginning of the file, strip it.
        return !matchInfo.success() ? bytes : KeyUtil.ensureSignByte(
                SnmpUtil.toBytes(matchInfo.group(9)));
    }

    /**
     * Checks only SnmpUtil.isBinary. Non-binary input is decoded with SnmpUtil.decodeBytes mode 1,
     * and binary input is returned as is. Both callers in this class, unwrapPem and decodePpk,
     * pass it Base64 text lines.
     */
    public static byte[] ensureSignByte(byte[] number)
    {
        return !SnmpUtil.isBinary(number)
                ? SnmpUtil.decodeBytes(1, number) : number;
    }

    public static byte[] decryptData(byte[] bytes, String password,
                                     String algorithm, byte[] salt, boolean retainIv)
    {
        // Short form with no PRF override, zero iterations and no explicit IV; KdfParams decides
        // what zero iterations means.
        return decryptData(bytes, password, algorithm,
                salt, retainIv, null, 0, null);
    }

    public static byte[] decryptData(byte[] bytes, String password, String algorithm,
                                     byte[] salt, boolean retainIv, String prf,
                                     int iterations, byte[] iv)
    {
        // A null or "none" algorithm returns the input untouched, which lets unencrypted blocks
        // share the same call path.
        if (algorithm == null || algorithm.equalsIgnoreCase("none"))
            return bytes;

        String cipherName;
        byte[] key = null, iv2 = null;
        int keySize;

        // The 3DES spellings match case-sensitively and the AES ones case-insensitively. They
        // select 24-, 16- and 32-byte keys.
        if (algorithm.equals("DES-EDE3-CBC") || algorithm.equals("3des-cbc")
                || algorithm.equals("DES-EDE3-CFB"))
        {
            cipherName = "3des";
            keySize = 24;
        }
        else if (algorithm.equalsIgnoreCase("AES-128-CBC"))
        {
            cipherName = "aes";
            keySize = 16;
        }
        else if (algorithm.equalsIgnoreCase("AES-256-CBC"))
        {
            cipherName = "aes";
            keySize = 32;
        }
        else
        {
            // An unknown name aborts with code 271 before any cipher is created.
            String message = "Cannot open certificate store: unknown algorithm identifer \""
                    + algorithm + "\".";
            throw new SnmpException(271, message);
        }

        key = new byte[keySize];
        // With retainIv, an 8-byte IV is derived from the password together with the key. Without
        // it, the IV comes from salt or from the iv argument.
        if (retainIv) iv2 = new byte[8];

        CipherEngine cipher;

        try
        {
            cipher = CryptoProvider.createCipher(cipherName);
        }
        catch (Exception e)
        {
            throw new SnmpException(271, SnmpException.messageOf(e));
        }

        // Mode 4 is chosen only for names ending in "CFB"; all other accepted names use mode 1.
        CryptoProvider.setMode(cipher, (!algorithm.endsWith("CFB")) ? 1 : 4);
        CryptoProvider.setPadding(cipher, 1);

        try
        {
            KdfParams params = new KdfParams();
            if (prf != null) params.setPrf(prf);
            params.setPassword(password);

            // Only the first 8 bytes of a longer salt feed the key derivation; shorter or null
            // salts are passed as given.
            if (salt != null && salt.length > 8)
                params.setSalt(SnmpUtil.subArray(salt, 0, 8));
            else params.setSalt(salt);

            // deriveKey fills key in place, and also iv2 when retainIv is set.
            params.deriveKey(iterations, key, iv2, false);
            // IV precedence: a non-empty iv argument wins, then the derived iv2 when retainIv is
            // set, otherwise the full salt (not the 8-byte truncation used for the KDF).
            byte[] iv3 = retainIv ? iv2 : salt;
            if (iv != null && iv.length > 0) iv3 = iv;

            CipherOutput cipherStream = cipher.createDecryptor(key, iv3);
            // The whole buffer is decrypted in one transformFinal call. Any failure in derivation
            // or decryption is rethrown below as code 271 with the cause's message.
            bytes = cipherStream.transformFinal(bytes, 0, bytes.length);
        }
        catch (Exception e)
        {
            String sMessage = "Cannot open certificate store: could not decrypt data ("
                    + SnmpException.messageOf(e) + ").";
            throw new SnmpException(271, sMessage);
        }

        return bytes;
    }

    public static byte[] encryptData(byte[] data, String password, byte[] iv)
    {
        // An empty algorithm selects 3DES in the full overload. iv doubles as the KDF salt and,
        // because salt is null, as the cipher IV; encryptPem relies on this.
        return encryptData(data, password, "", iv, null, 0, null);
    }

    public static byte[] encryptData(byte[] bytes, String password, String algorithm,
                                     byte[] iv, String prf, int iterations, byte[] salt)
    {
        String cipherName;
        byte[] key = null;
        int keySize;

        // A null or empty algorithm falls back to 3DES with a 24-byte key. Other names map as in
        // decryptData.
        if (SnmpUtil.isNullOrEmpty(algorithm) || algorithm.equals("DES-EDE3-CBC") || algorithm.equals("3des-cbc")
                || algorithm.equals("DES-EDE3-CFB"))
        {
            cipherName = "3des";
            keySize = 24;
        }
        else if (algorithm.equalsIgnoreCase("AES-128-CBC"))
        {
            cipherName = "aes";
            keySize = 16;
        }
        else if (algorithm.equalsIgnoreCase("AES-256-CBC"))
        {
            cipherName = "aes";
            keySize = 32;
        }
        else
        {
            String message = "Cannot open certificate store: unknown algorithm identifer \""
                    + algorithm + "\".";
            throw new SnmpException(271, message);
        }

        key = new byte[keySize];

        CipherEngine cipher;

        try
        {
            cipher = CryptoProvider.createCipher(cipherName);
        }
        catch (Exception e)
        {
            throw new SnmpException(271, SnmpException.messageOf(e));
        }

        CryptoProvider.setMode(cipher, (!algorithm.endsWith("CFB")) ? 1 : 4);
        CryptoProvider.setPadding(cipher, 2);

        try
        {
            KdfParams params = new KdfParams();
            if (prf != null) params.setPrf(prf);
            params.setPassword(password);

            // The iv argument supplies the KDF salt (its first 8 bytes) and is the default cipher
            // IV; a non-empty salt argument replaces it as the cipher IV. encryptPkcs5Key relies
            // on this by passing its salt as iv and its IV as salt.
            if (iv != null && iv.length > 8)
                params.setSalt(SnmpUtil.subArray(iv, 0, 8));
            else params.setSalt(iv);

            // No IV is derived on this path; only the key is filled.
            params.deriveKey(iterations, key, null, false);
            byte[] iv3 = iv;
            if (salt != null && salt.length > 0) iv3 = salt;

            CipherOutput cipherStream = cipher.createEncryptor(key, iv3);
            bytes = cipherStream.transformFinal(bytes, 0, bytes.length);
        }
        catch (Exception e)
        {
            String message = "Could not encrypt data (" + SnmpException.messageOf(e) + ").";
            throw new SnmpException(271, message);
        }

        return bytes;
    }

    public static byte[] encryptPem(byte[] data, String pemData, String password)
    {
        // A fresh random 8-byte IV on every call. It is both the KDF salt and the CBC IV, and it
        // is written in hex into the DEK-Info header so a reader can recover both.
        byte[] iv = CryptoProvider.randomBytes(8);
        byte[] result = encryptData(data, password, iv);

        // Headers follow the traditional encrypted-PEM layout: Proc-Type, then DEK-Info naming
        // DES-EDE3-CBC and the hex IV, then a blank line before the Base64 body.
        return SnmpUtil.wrapPemWithHeaders(result, pemData,
                5, 64, "Proc-Type: 4,ENCRYPTED\r\n"
                        + "DEK-Info: " + "DES-EDE3-CBC," + SnmpUtil.toText(SnmpUtil.toHexBytes(8, iv, true)) + "\r\n"
                        + "\r\n");
    }

    public static byte[] decryptPkcs8(byte[] buffer, String password, String sKeyEncryptionOid)
    {
        // decodePpk uses this for the private section of PPK files. Null or "none" returns the
        // buffer unchanged, and "aes256-cbc" (any case) is the only cipher accepted.
        if (sKeyEncryptionOid == null || sKeyEncryptionOid.equalsIgnoreCase("none"))
            return buffer;

        sKeyEncryptionOid = sKeyEncryptionOid.toLowerCase();
        // The IV is 16 zero bytes, matching the zero IV encodePpk uses when it encrypts.
        byte[] iv = new byte[16];
        CipherEngine cipher = null;

        if (sKeyEncryptionOid.equals("aes256-cbc"))
        {
            try
            {
                cipher = CryptoProvider.createCipher("aes");
            }
            catch (Exception e)
            {
                throw new SnmpException(271, SnmpException.messageOf(e));
            }

            CryptoProvider.setMode(cipher, 1);
        }
        else
        {
            String message = "Cannot open certificate store: unknown algorithm identifer \""
                    + sKeyEncryptionOid + "\".";
            throw new SnmpException(271, message);
        }

        try
        {
            byte[] b = SnmpUtil.stringToBytes(password);
            // Builds a 32-byte AES-256 key from 20 bytes of the first digest and 12 bytes of the
            // second, the same construction encodePpk computes with HashEngine.
            byte[] key = new byte[32];

            // the key is SHA1(0,0,0,0 || password) followed by SHA1(0,0,0,1 || password).
            DigestEngine sha1 = CryptoProvider.createDigest("SHA1");
            // The 4-byte counter goes in before the password so the two digests differ.
            sha1.transformBlock(new byte[] {0, 0, 0, 0}, 0, 4, key, 0);
            sha1.update(b, 0, b.length);
            HashtableUtils.copy(CryptoProvider.getDigest(sha1), 0, key, 0, 20);

            // Reset before the second digest so the counter-0 input does not carry over.
            sha1.reset();
            sha1.transformBlock(new byte[] {0, 0, 0, 1}, 0, 4, key, 20);
            sha1.update(b, 0, b.length);
            HashtableUtils.copy(CryptoProvider.getDigest(sha1), 0, key, 20, 12);

            CipherOutput cipherStream = cipher.createDecryptor(key, iv);
            // No setPadding call is made on this path. encodePpk pads the blob to whole 16-byte
            // blocks before encrypting it.
            buffer = cipherStream.transformFinal(buffer, 0, buffer.length);
        }
        catch (Exception e)
        {
            String message = "Cannot open certificate store: could not decrypt data ("
                    + SnmpException.messageOf(e) + ").";
            throw new SnmpException(271, message);
        }

        return buffer;
    }

    /**
     * Wraps a generated RSA key as a PKCS#8 PrivateKeyInfo (CertBuilder). The inner RSAPrivateKey
     * has version 0, all eight INTEGER fields passed through padHighBit so none reads as negative,
     * and no other-prime info; the outer algorithm is rsaEncryption. Every CRT field must be
     * non-null and non-empty, since padHighBit reads bytes[0].
     */
    private static CertBuilder buildRsaIdentifier(RsaKeyParameters keyParameters)
    {
        PrivateKeyInfo keyInfo = new PrivateKeyInfo();
        keyInfo.version.value = 0;
        keyInfo.modulus.data = padHighBit(keyParameters.modulus);
        keyInfo.publicExponent.data = padHighBit(keyParameters.publicExponent);
        keyInfo.privateExponent.data = padHighBit(keyParameters.privateExponent);
        keyInfo.prime1.data = padHighBit(keyParameters.primeP);
        keyInfo.prime2.data = padHighBit(keyParameters.primeQ);
        keyInfo.exponent1.data = padHighBit(keyParameters.exponentP);
        keyInfo.exponent2.data = padHighBit(keyParameters.exponentQ);
        keyInfo.coefficient.data = padHighBit(keyParameters.coefficient);
        keyInfo.otherPrimeInfos.present = false;

        CertBuilder bagAttribute = new CertBuilder();
        bagAttribute.version.value = 0;
        bagAttribute.privateKeyAlgorithm.algorithm.oid = "1.2.840.113549.1.1.1";
        bagAttribute.privateKey.data = keyInfo.encode();
        bagAttribute.attributes.present = true;

        return bagAttribute;
    }

    /**
     * Builds the DSA PrivateKeyInfo. Domain parameters p, q and g go into the AlgorithmIdentifier
     * parameters and only x is encoded as the private key; y is not stored. As in the RSA version,
     * each value passes through padHighBit and must be non-empty.
     */
    private static CertBuilder buildDsaIdentifier(DsaKeyParameters keyParameters)
    {
        DsaParamsHolder dsaParams = new DsaParamsHolder();
        dsaParams.g.data = padHighBit(keyParameters.g);
        dsaParams.p.data = padHighBit(keyParameters.p);
        dsaParams.q.data = padHighBit(keyParameters.q);

        DsaPrivateValue dsaPrivValue = new DsaPrivateValue();
        dsaPrivValue.data = padHighBit(keyParameters.x);

        CertBuilder bagAttribute = new CertBuilder();
        bagAttribute.version.value = 0;
        bagAttribute.privateKeyAlgorithm.algorithm.oid = "1.2.840.10040.4.1";
        bagAttribute.privateKeyAlgorithm.parameters = dsaParams;
        bagAttribute.privateKey.data = dsaPrivValue.encode();
        bagAttribute.attributes.present = true;

        return bagAttribute;
    }

    /**
     * Chooses the PrivateKeyInfo layout with EcdhEngine.isEdwards. Edwards keys use the curve's
     * own OID as the algorithm, with no parameters and an EcCurveInfo carrying the raw private and
     * public bytes. Other curves use algorithm 1.2.840.10045.2.1 with the named-curve OID as
     * parameter and the key encoded by EcPointHolder.
     */
    private static CertBuilder buildEcIdentifier(EcKeyParameters ecKeyParams)
    {
        CertBuilder bagAttribute = new CertBuilder();
        bagAttribute.version.value = 0;
        if (EcdhEngine.isEdwards(ecKeyParams))
        {
            String sOid = EdKeyParams.oidForCurve(ecKeyParams.curve);

            EcCurveInfo ecPrivateKeyInfo = new EcCurveInfo();
            ecPrivateKeyInfo.oid = sOid;
            ecPrivateKeyInfo.privateKey = ecKeyParams.edPrivateKey;
            ecPrivateKeyInfo.publicKey = ecKeyParams.edPublicKey;

            bagAttribute.privateKey.data = ecPrivateKeyInfo.encode();
            bagAttribute.privateKeyAlgorithm.algorithm.oid = sOid;
            bagAttribute.privateKeyAlgorithm.parameters.present = false;
            bagAttribute.attributes.present = true;
        }
        else
        {
            EcPointHolder ecPrivateKeyInfo = new EcPointHolder();
            ecPrivateKeyInfo.keyParameters = ecKeyParams;
            bagAttribute.privateKey.data = ecPrivateKeyInfo.encode();

            EcdhParams algParameters = new EcdhParams();
            algParameters.oid = EcdhEngine.curveOid(ecKeyParams.curve);
            bagAttribute.privateKeyAlgorithm.algorithm.oid = "1.2.840.10045.2.1";
            bagAttribute.privateKeyAlgorithm.parameters = algParameters;
            bagAttribute.attributes.present = true;
        }
        return bagAttribute;
    }

    public static byte[] createPkcs12(String subject, int nSerialNumber, String password,
                                      int nValidAfterDays, int nValidForDays, Certificate2 certificate,
                                      KeyHolder keyHolder, Vector extensions,
                                      int nKeySize, String signatureAlgorithm, String keyAlgorithm) throws Exception
    {
        // Curve index for the ECDSA generator; it stays -1 for RSA and DSA. Values follow the
        // numbering used across this class: 0–2 are the curves encodeJwk names P-256, P-384 and
        // P-521, and 3 and 4 are the ones encodePpk writes as ed25519 and ed448.
        int nCurveIndex = -1;
        String keyOid;

        if (!SnmpUtil.isNullOrEmpty(keyAlgorithm))
        {
            // An explicit keyAlgorithm is matched case-insensitively. For the ECDSA and Ed names,
            // keyOid only has to differ from the RSA and DSA OIDs, since any other value takes the
            // ECDSA key-generator branch below with nCurveIndex.
            if (keyAlgorithm.equalsIgnoreCase("RSA"))
                keyOid = "1.2.840.113549.1.1.1";
            else if (keyAlgorithm.equalsIgnoreCase("DSA"))
                keyOid = "1.2.840.10040.4.1";
            else if (keyAlgorithm.equalsIgnoreCase("ECDSA_P256"))
            {
                keyOid = "1.2.840.10045.4.3.2";
                nCurveIndex = 0;
            }
            else if (keyAlgorithm.equalsIgnoreCase("ECDSA_P384"))
            {
                keyOid = "1.2.840.10045.4.3.3";
                nCurveIndex = 1;
            }
            else if (keyAlgorithm.equalsIgnoreCase("ECDSA_P521"))
            {
                keyOid = "1.2.840.10045.4.3.4";
                nCurveIndex = 2;
            }
            else if (keyAlgorithm.equalsIgnoreCase("Ed25519"))
            {
                keyOid = "1.3.101.112";
                nCurveIndex = 3;
            }
            else if (keyAlgorithm.equalsIgnoreCase("Ed448"))
            {
                keyOid = "1.3.101.113";
                nCurveIndex = 4;
            }
            else throw new TlsException("Unsupported public key algorithm.");
        }
        else
        {
            // Without keyAlgorithm RSA is the default. The issuer certificate's algorithm is
            // checked first, then keyHolder's; in this branch ECC maps to curve index 0 and EdDSA
            // to index 3.
            keyOid = "1.2.840.113549.1.1.1";
            if (certificate != null && certificate.getPublicKeyAlgorithm().equals("DSA"))
                keyOid = "1.2.840.10040.4.1";
            else if (certificate != null && certificate.getPublicKeyAlgorithm().equals("ECC"))
            {
                keyOid = "1.2.840.10045.4.3.2";
                nCurveIndex = 0;
            }
            else if (certificate != null && certificate.getPublicKeyAlgorithm().equals("EdDSA"))
            {
                keyOid = "1.3.101.112";
                nCurveIndex = 3;
            }
            else if (keyHolder != null && keyHolder.getKeyAlgorithm().equals("DSA"))
                keyOid = "1.2.840.10040.4.1";
            else if (keyHolder != null && keyHolder.getKeyAlgorithm().equals("ECC"))
            {
                keyOid = "1.2.840.10045.4.3.2";
                nCurveIndex = 0;
            }
            else if (keyHolder != null && keyHolder.getKeyAlgorithm().equals("EdDSA"))
            {
                keyOid = "1.3.101.112";
                nCurveIndex = 3;
            }
        }

        // generate a new key pair, for the new certificate.
        CertBuilder keyParameters = null;
        // keyCache holds the generated RsaKeyParameters, DsaKeyParameters or EcKeyParameters. It
        // is later handed to createMonitorForRsa, which embeds its public key and, when no issuer
        // certificate is given, signs with it.
        Object keyCache = null;

        if (keyOid.equals("1.2.840.113549.1.1.1"))
        {
            CryptoKeyGen keyGen = CryptoProvider.createKeyGenerator("RSA");
            // nKeySize applies to RSA and DSA only; EC and Edwards sizes come from the curve.
            CryptoProvider.setKeySize(keyGen, nKeySize);
            keyCache = CryptoProvider.generateKeyPair(keyGen, true);
            keyParameters = KeyUtil.buildRsaIdentifier((RsaKeyParameters)keyCache);
        }
        else if (keyOid.equals("1.2.840.10040.4.1"))
        {
            CryptoKeyGen keyGen = CryptoProvider.createKeyGenerator("DSA");
            CryptoProvider.setKeySize(keyGen, nKeySize);
            keyCache = CryptoProvider.generateKeyPair(keyGen, true);
            keyParameters = KeyUtil.buildDsaIdentifier((DsaKeyParameters)keyCache);
        }
        else
        {
            // Both the NIST curves and the Edwards curves go through the "ECDSA" generator with
            // the curve index; buildEcIdentifier later tells Edwards keys apart.
            CryptoKeyGen keyGen = CryptoProvider.createKeyGenerator("ECDSA");
            ((EcdhEngine)keyGen).setCurve(nCurveIndex);
            keyCache = CryptoProvider.generateKeyPair(keyGen, true);
            keyParameters = KeyUtil.buildEcIdentifier((EcKeyParameters)keyCache);
        }

        // generate the AuthenticatedSafe data.
        KeyBagInfo algorithmParams = new KeyBagInfo();
        // 8-byte random salt for the shrouded key bag. nextBytes refills the same array, which is
        // refilled once more before the certificate bags are encrypted.
        byte[] iv = CryptoProvider.randomBytes(8);
        CryptoProvider.nextBytes(iv);
        algorithmParams.salt.data = iv;
        // 2000 iterations for both the key and the certificate encryption, since algorithmParams
        // is shared by both.
        algorithmParams.iterations.value = 2000;

        ShroudedKeyBag shroudedKeyBag = new ShroudedKeyBag();
        shroudedKeyBag.encryptionAlgorithm.algorithm.oid = "1.2.840.113549.1.12.1.3";
        shroudedKeyBag.encryptionAlgorithm.parameters = algorithmParams;
        // The PKCS#8 key is encrypted under the .12.1.3 scheme, which encryptPkcs12 maps to a
        // 192-bit key and DesEngine.
        shroudedKeyBag.encryptedData.data = KeyUtil.encryptPkcs12(keyParameters.encode(),
                "1.2.840.113549.1.12.1.3", algorithmParams.salt.data, algorithmParams.iterations.value, password);

        AttributeSet localKeyIdAttrs = new AttributeSet();
        localKeyIdAttrs.type.oid = "1.2.840.113549.1.9.21";
        OctetHolder ski = new OctetHolder();
        // The localKeyId value is the bytes of intToBytes(0x01000000). The same attribute object
        // is attached to the key bag and to the leaf certificate bag so readers can pair them.
        ski.data = SnmpUtil.intToBytes(0x01000000);
        localKeyIdAttrs.values.add(ski);

        AttributeSet bmpAttrs = new AttributeSet();
        bmpAttrs.type.oid = "1.2.840.113549.1.9.20";
        String sSerial = "";

        Random random = new Random();

        // Friendly name of 18 random decimal digits. nextInt(9) yields 0–8, so the digit 9 never
        // appears.
        for (int i=0; i<18; i++)
            sSerial += random.nextInt(9);

        Asn1Element bmpString = new Asn1Element();
        bmpString.setTag(30);
        // Stored as tag 30 text in UTF-16BE, the same encoding formatDistinguishedName decodes for
        // tag 30.
        bmpString.data = SnmpUtil.encodeString(sSerial, "UTF-16BE");
        bmpAttrs.values.add(bmpString);

        SafeBag safeBag = new SafeBag();
        // Bag type pkcs8ShroudedKeyBag; its bagValue is the encrypted key structure built above.
        safeBag.bagId.oid = "1.2.840.113549.1.12.10.1.2";
        safeBag.bagValue.inner = shroudedKeyBag;
        safeBag.bagAttributes.add(localKeyIdAttrs);
        safeBag.bagAttributes.add(bmpAttrs);

        SafeBagList safeBagList = new SafeBagList();
        safeBagList.add(safeBag);

        DataBlock encodedAttributes = new DataBlock();
        // Encoding the key bag list here fixes its salt in the output bytes. The shared iv array
        // is refilled later for the certificate bags, which changes algorithmParams but not the
        // bytes taken here, so this encode must stay before that refill.
        encodedAttributes.data = safeBagList.encode();

        ContentInfo keyContentInfo = new ContentInfo();
        // Key bags go into a plain data ContentInfo; only the certificate bags are placed in an
        // encrypted ContentInfo below.
        keyContentInfo.contentType.oid = "1.2.840.113549.1.7.1";
        keyContentInfo.content.inner = encodedAttributes;

        // build the new certificate for the generated key.
        Monitor newCertificate = createMonitorForRsa(keyCache, subject, nSerialNumber, nValidAfterDays,
                nValidForDays, certificate, extensions, signatureAlgorithm);

        // wrap the new DER encoding into an X.509Certificate SafeBag.
        CertBagInfo certBagInfo = new CertBagInfo();
        // newCertificate is the signed certificate. Its DER goes into the first certificate bag
        // together with the shared localKeyId.
        certBagInfo.data = newCertificate.encode();

        SafeBagList certBagList = new SafeBagList();
        KeyUtil.addSafeBag(certBagList, localKeyIdAttrs, certBagInfo);

        // if the certificate contains its own certificate chain, add it to the DER encoding
        // as well.
        if (certificate != null)
        {
            // Chain certificates are added without attributes, so only the leaf certificate is
            // linked to the key by localKeyId.
            Certificate2[] chain = certificate.getChain();

            for (int i=0; i<chain.length; i++)
            {
                CertBagInfo chainBagInfo = new CertBagInfo();
                chainBagInfo.data = chain[i].getEncoded();
                KeyUtil.addSafeBag(certBagList, null, chainBagInfo);
            }
        }

        // New salt for the certificate encryption, written into the same array that
        // algorithmParams.salt.data already points to.
        CryptoProvider.nextBytes(iv);
        algorithmParams.salt.data = iv;

        // wrap the X.509Certificate bags into a new EncryptedData structure.
        EncryptedDataInfo encData = new EncryptedDataInfo();
        encData.version.value = 0;

        encData.encryptedContentInfo.contentType.oid = "1.2.840.113549.1.7.1";
        encData.encryptedContentInfo.contentEncryptionAlgorithm.algorithm.oid = "1.2.840.113549.1.12.1.6";
        // Reuses algorithmParams, so the certificate bags are recorded with the fresh salt and the
        // same 2000 iterations.
        encData.encryptedContentInfo.contentEncryptionAlgorithm.parameters = algorithmParams;

        // the data is encrypted with RC2-40.
        encData.encryptedContentInfo.encryptedContent.data = KeyUtil.encryptPkcs12(certBagList.encode(),
                "1.2.840.113549.1.12.1.6", algorithmParams.salt.data, algorithmParams.iterations.value, password);

        ContentInfo contentInfo = new ContentInfo();
        // encryptedData content type: the certificate bags are password-encrypted here, while the
        // key is protected by its own shrouding.
        contentInfo.contentType.oid = "1.2.840.113549.1.7.6";
        contentInfo.content.inner = encData;

        SafeContents safeContents = new SafeContents();
        safeContents.add(keyContentInfo);
        safeContents.add(contentInfo);

        // create an AuthenticatedSafe (PKCS12) structure from the new safe contents.
        AuthSafe authSafe = new AuthSafe();
        authSafe.mac.digestAlgorithm.algorithm.oid = "1.3.14.3.2.26";
        authSafe.mac.digestAlgorithm.parameters.setIncluded(false);
        // 20-byte random MAC salt. The MAC is HMAC-SHA1 over the encoded SafeContents, keyed by
        // PKCS#12 key derivation with one iteration (computeHmacSha1); leaving the iterations
        // field out encodes the default of 1, which matches that single iteration.
        byte[] salt = new byte[20];
        CryptoProvider.nextBytes(salt);
        authSafe.macSalt.data = salt;
        authSafe.mac.digest.data = KeyUtil.computeHmacSha1(safeContents.encode(), salt, password);
        authSafe.iterations.setIncluded(false);

        Pfx pkcs12 = new Pfx();
        // PFX version 3. authenticatedSafe re-encodes the same SafeContents the MAC covered, so
        // nothing between the MAC computation and here may change safeContents.
        pkcs12.version.value = 3;
        pkcs12.authenticatedSafe.contentType.oid = "1.2.840.113549.1.7.1";
        pkcs12.authenticatedSafe.content.inner = new OctetHolder(safeContents.encode());
        pkcs12.macData = authSafe;

        return pkcs12.encode();
    }

    /**
     * Builds and signs an X.509 v3 certificate for the public half of keyParams. The key type
     * picks the public-key and signature OIDs, then subject, issuer and validity are filled, the
     * SubjectPublicKeyInfo and extensions are encoded, and the TBS part is signed. The signer is
     * the issuer certificate's key, or keyParams itself when certificate is null (self-signed).
     * RSA and DSA holders are normalized in place.
     */
    public static Monitor createMonitorForRsa(Object keyParams, String subject, int nSerialNumber, int nValidAfterDays,
                                              int nValidForDays, Certificate2 certificate, Vector extensions, String sAlgorithm)
            throws TlsException
    {
        String sPubKeyOID = "1.2.840.113549.1.1.1";
        // The requested signature algorithm name applies only to RSA. DSA, ECDSA and EdDSA
        // overwrite it below, so e.g. "SHA256" with a DSA key still yields the DSA OID that is
        // signed with SHA-1.
        String sSignerOID = KeyUtil.signatureOidForName(sAlgorithm);

        if (keyParams instanceof DsaKeyParameters)
        {
            sPubKeyOID = "1.2.840.10040.4.1";
            sSignerOID = "1.2.840.10040.4.3";
        }
        else if (keyParams instanceof EcKeyParameters)
        {
            // Curves 3 and 4 use one OID for both key and signature, as Edwards signatures have no
            // separate hash choice. Other curves use 1.2.840.10045.2.1 with the ecdsa-with-SHA OID
            // that ecdsaOidForCurve ties to the curve.
            if (((EcKeyParameters)keyParams).curve == 3)
            {
                sPubKeyOID = "1.3.101.112";
                sSignerOID = "1.3.101.112";
            }
            else if (((EcKeyParameters)keyParams).curve == 4)
            {
                sPubKeyOID = "1.3.101.113";
                sSignerOID = "1.3.101.113";
            }
            else
            {
                sPubKeyOID = "1.2.840.10045.2.1";
                sSignerOID = ecdsaOidForCurve(((EcKeyParameters)keyParams).curve);
            }
        }

        CertHeader version = new CertHeader();
        version.value = 2; // version 3.

        Monitor csr = new Monitor();
        csr.tbsCertificate.version.inner = version;
        // The bytes from intToBytes are read as unsigned, so toByteArray adds a leading zero
        // whenever the top bit is set, keeping the DER INTEGER positive.
        csr.tbsCertificate.serialNumber.data = new BigInteger(1, SnmpUtil.intToBytes(nSerialNumber)).toByteArray();

        // Self-signed certificates use the subject as issuer. Otherwise the issuer name is
        // re-parsed from the issuer certificate's subject string.
        if (certificate == null)
            csr.tbsCertificate.issuer.name = parseDistinguishedName(subject);
        else csr.tbsCertificate.issuer.name = parseDistinguishedName(certificate.getSubject());

        Calendar calendar = Calendar.getInstance();

        // Validity starts nValidAfterDays from now and ends nValidForDays after that start. For
        // example, -1 and 365 give yesterday through 364 days from now.
        calendar.add(Calendar.DATE, nValidAfterDays);
        Date validFrom = calendar.getTime();
        calendar.add(Calendar.DATE, nValidForDays);
        Date validTo = calendar.getTime();

        // formatTime picks UTCTime or GeneralizedTime text from the year.
        csr.tbsCertificate.validity.notBefore.time = formatTime(validFrom);
        csr.tbsCertificate.validity.notAfter.time = formatTime(validTo);

        csr.tbsCertificate.subject.name = parseDistinguishedName(subject);

        // add the public key and prepare it for signing.
        byte[] tbsData = null;

        if (sPubKeyOID.equals("1.2.840.113549.1.1.1"))
        {
            RsaKeyParameters rsaParams = (RsaKeyParameters)keyParams;
            // Normalization mutates the holder passed in, trimming sign bytes and fixing widths
            // before the public key is encoded and signed.
            KeyUtil.normalizeRsaParams(rsaParams);
            keyParams = rsaParams;

            RsaPublicSeq rsaPublicKey = new RsaPublicSeq();
            rsaPublicKey.publicExponent.data = rsaParams.publicExponent;
            rsaPublicKey.modulus.data = rsaParams.modulus;
            tbsData = rsaPublicKey.encode();

            // BIT STRING contents start with an unused-bits count; the extra zero byte at index 0
            // supplies it.
            byte[] keyMaterial = new byte[tbsData.length + 1];
            System.arraycopy(tbsData, 0, keyMaterial, 1, tbsData.length);

            csr.tbsCertificate.subjectPublicKeyInfo.algorithm.algorithm.oid = "1.2.840.113549.1.1.1";
            csr.tbsCertificate.subjectPublicKeyInfo.publicKeyBits.data = keyMaterial;
            csr.tbsCertificate.subjectPublicKeyInfo.publicKey = rsaPublicKey;
            csr.tbsCertificate.signature.algorithm.oid = sSignerOID;
        }
        else if (sPubKeyOID.equals("1.2.840.10040.4.1"))
        {
            DsaKeyParameters dsaParams = (DsaKeyParameters)keyParams;
            // Normalization fixes the widths of p, q, g, y and x; q and x get 20, 28 or 32 bytes
            // depending on p.
            KeyUtil.normalizeDsaParams(dsaParams);
            keyParams = dsaParams;

            DsaParamsHolder dsaSigParams = new DsaParamsHolder();
            dsaSigParams.g.data = dsaParams.g;
            dsaSigParams.p.data = dsaParams.p;
            dsaSigParams.q.data = dsaParams.q;

            DsaPublicValue dsaPublicKey = new DsaPublicValue();
            dsaPublicKey.data = dsaParams.y;
            tbsData = dsaPublicKey.encode();

            byte[] keyMaterial = new byte[tbsData.length + 1];
            System.arraycopy(tbsData, 0, keyMaterial, 1, tbsData.length);

            csr.tbsCertificate.subjectPublicKeyInfo.algorithm.algorithm.oid = "1.2.840.10040.4.1";
            csr.tbsCertificate.subjectPublicKeyInfo.publicKeyBits.data = keyMaterial;
            csr.tbsCertificate.subjectPublicKeyInfo.publicKey = dsaPublicKey;
            // DSA domain parameters go in the AlgorithmIdentifier, since the public key value is
            // only y.
            csr.tbsCertificate.subjectPublicKeyInfo.algorithm.parameters = dsaSigParams;
            csr.tbsCertificate.signature.algorithm.oid = sSignerOID;
        }
        else if (sPubKeyOID.equals("1.2.840.10045.2.1"))
        {
            EcKeyParameters ecParams = (EcKeyParameters)keyParams;
            // ECDSA needs both coordinates to encode the point, so a private-only holder is
            // refused.
            if (ecParams.x == null || ecParams.y == null)
                throw new SnmpException("No EC public key.");

            // Point bytes come from EcHolder.encodePoint; the same bytes behind an unused-bits
            // byte form the BIT STRING.
            byte[] keyMount = EcHolder.encodePoint(ecParams.x, ecParams.y, ecParams.curve);
            Asn1Wrapper keyOctetString = new Asn1Wrapper(keyMount);
            byte[] pk = new byte[keyMount.length+1];
            System.arraycopy(keyMount, 0, pk, 1, keyMount.length);

            csr.tbsCertificate.subjectPublicKeyInfo.algorithm.algorithm.oid = "1.2.840.10045.2.1";
            csr.tbsCertificate.subjectPublicKeyInfo.publicKeyBits.data = pk;
            csr.tbsCertificate.subjectPublicKeyInfo.publicKey = keyOctetString;

            EcdhParams ecAlgParams = new EcdhParams();
            ecAlgParams.oid = EcdhEngine.curveOid(ecParams.curve);

            // The signer OID is recomputed from the curve, replacing any earlier value.
            sSignerOID = ecdsaOidForCurve(ecParams.curve);
            csr.tbsCertificate.subjectPublicKeyInfo.algorithm.parameters = ecAlgParams;
            csr.tbsCertificate.signature.algorithm.oid = sSignerOID;
        }
        else if (sPubKeyOID.equals("1.3.101.112") || sPubKeyOID.equals("1.3.101.113"))
        {
            EcKeyParameters edParams = (EcKeyParameters)keyParams;
            // Both halves are required, because the Edwards self-signing branch below signs with
            // this holder. The check runs even when an issuer certificate will sign.
            if (edParams.edPublicKey == null || edParams.edPrivateKey == null)
                throw new SnmpException("No EdDSA public key.");

            Asn1Wrapper keyOctetString = new Asn1Wrapper(edParams.edPublicKey);
            byte[] pk = new byte[edParams.edPublicKey.length+1];
            System.arraycopy(edParams.edPublicKey, 0, pk, 1, edParams.edPublicKey.length);

            csr.tbsCertificate.subjectPublicKeyInfo.algorithm.algorithm.oid = sPubKeyOID;
            csr.tbsCertificate.subjectPublicKeyInfo.publicKeyBits.data = pk;
            csr.tbsCertificate.subjectPublicKeyInfo.publicKey = keyOctetString;

            // Edwards AlgorithmIdentifiers carry no parameters, so the field is marked absent.
            csr.tbsCertificate.subjectPublicKeyInfo.algorithm.parameters.present = false;
            csr.tbsCertificate.signature.algorithm.oid = sSignerOID;
        }

        // create the extensions segment.
        if (extensions != null && extensions.size() > 0)
        {
            csr.tbsCertificate.extensions.present = true;

            ExtensionList reqExtensions = new ExtensionList();

            for (int i = 0; i < extensions.size(); i++)
            {
                ExtensionHolder extension = (ExtensionHolder) extensions.get(i);
                String sExtnOID = extension.getOid();

                ExtensionEntry reqExtension = new ExtensionEntry();
                reqExtension.extnId.oid = sExtnOID;
                reqExtension.extnValue.data = extension.getValue();

                // Critical extensions get the BOOLEAN TRUE byte 0xFF (-1 as a Java byte).
                // Non-critical ones omit the field, as DER requires for the default FALSE.
                if (extension.isCritical())
                {
                    reqExtension.critical.present = true;
                    reqExtension.critical.data = new byte[] { -1 };
                }
                else reqExtension.critical.present = false;

                reqExtensions.add(reqExtension);
            }

            // Extensions are encoded before the TBS part is encoded for signing, so the signature
            // covers them.
            csr.tbsCertificate.extensions.data = reqExtensions.encode();
        }

        byte[] signature = null;

        // Issuer-signed path: only RSA (type 1) and DSA (type 2) issuers can sign here, and EC and
        // EdDSA issuers throw. The issuer's key, not keyParams, produces the signature.
        if (certificate != null)
        {
            // sign with the issuer certificate
            if (certificate.getKeyAlgorithmType() == 1)
            {
                csr.signatureAlgorithm.algorithm.oid = sSignerOID;

                // The hash name follows sSignerOID through hashNameForOid, so an unsupported OID
                // throws TlsException before anything is signed.
                signature = CryptoProvider.signRsa((RsaKeyParameters)KeyUtil.toRsaKey(certificate),
                        csr.tbsCertificate.encode(), KeyUtil.hashNameForOid(sSignerOID));
            }
            else if (certificate.getKeyAlgorithmType() == 2)
            {
                csr.signatureAlgorithm.algorithm.oid = sSignerOID;

                // signDsa hashes with SHA-1 and returns r and s as 20 bytes each, concatenated.
                // They are split here and re-encoded as a DER SEQUENCE of two INTEGERs.
                byte[] csrSig = CryptoProvider.signDsa((DsaKeyParameters)KeyUtil.toDsaKey(certificate),
                        csr.tbsCertificate.encode(), "SHA1");

                DsaSigHolder sigParameters = new DsaSigHolder();
                sigParameters.r.data = SnmpUtil.subArray(csrSig, 0, 20);
                sigParameters.s.data = SnmpUtil.subArray(csrSig, 20, 20);
                signature = sigParameters.encode();
            }
            else if (certificate.getKeyAlgorithmType() == 3)
            {
                throw new SnmpException("Issue EC certificate is not supported.");
            }
            else if (certificate.getKeyAlgorithmType() == 4)
            {
                throw new SnmpException("Issue EdDSA certificate is not supported.");
            }

        }
        else
        {
            // Self-signed path: keyParams is both the subject key and the signing key.
            if (sPubKeyOID.equals("1.2.840.113549.1.1.1"))
            {
                csr.signatureAlgorithm.algorithm.oid = sSignerOID;

                signature = CryptoProvider.signRsa((RsaKeyParameters)keyParams,
                        csr.tbsCertificate.encode(), KeyUtil.hashNameForOid(sSignerOID));
            }
            else if (sPubKeyOID.equals("1.2.840.10040.4.1"))
            {
                csr.signatureAlgorithm.algorithm.oid = sSignerOID;

                byte[] csrSig = CryptoProvider.signDsa((DsaKeyParameters)keyParams,
                        csr.tbsCertificate.encode(), "SHA1");

                DsaSigHolder sigParameters = new DsaSigHolder();
                sigParameters.r.data = SnmpUtil.subArray(csrSig, 0, 20);
                sigParameters.s.data = SnmpUtil.subArray(csrSig, 20, 20);
                signature = sigParameters.encode();
            }
            else if (sPubKeyOID.equals("1.2.840.10045.2.1"))
            {
                csr.signatureAlgorithm.algorithm.oid = sSignerOID;

                byte[] csrSig = CryptoProvider.signEc((EcKeyParameters)keyParams,
                        csr.tbsCertificate.encode(), ecdsaHashName(sSignerOID));

                // sign the cert with the new key.
                EcSigHolder sigParameters = new EcSigHolder();
                // r and s are the two equal halves of the raw signature; for example, a 64-byte
                // signature splits into two 32-byte integers.
                sigParameters.r.data = SnmpUtil.subArray(csrSig, 0, csrSig.length / 2);
                sigParameters.s.data = SnmpUtil.subArray(csrSig, csrSig.length / 2, csrSig.length / 2);
                signature = sigParameters.encode();
            }
            else if (sPubKeyOID.equals("1.3.101.112") || sPubKeyOID.equals("1.3.101.113"))
            {
                csr.signatureAlgorithm.algorithm.oid = sSignerOID;
                // Edwards signing hashes internally, so no hash name is passed and the
                // AlgorithmIdentifier parameters are omitted.
                csr.signatureAlgorithm.parameters.setIncluded(false);

                signature = CryptoProvider.signEc((EcKeyParameters)keyParams,
                        csr.tbsCertificate.encode(), null);
            }
        }

        // place a 0x00 byte on the front of the signature blob.
        byte[] csrSig = new byte[1 + signature.length];
        // The zero is the BIT STRING unused-bits count; the DSA, EC and EdDSA branches of
        // verifySignature read past it.
        System.arraycopy(signature, 0, csrSig, 1, signature.length);

        csr.signatureValue.data = csrSig;
        return csr;
    }

    /**
     * Decodes csrData as a certificate with CertParser and checks its signature against the public
     * key of the certificate built from caData, returning verifySignature's result.
     */
    public static boolean verifyCertificate(byte[] csrData, byte[] caData) throws TlsException
    {
        CertParser csr = new CertParser();
        csr.decode(csrData);
        return KeyUtil.verifySignature(csr.certificate, new Certificate2(caData));
    }

    /**
     * Dispatches on the signer's key algorithm type (1 RSA, 2 DSA, 3 EC, 4 EdDSA) and returns
     * false for any other type. The signed bytes are re-encoded from tbsCertificate, so
     * verification depends on that encoding reproducing the original DER.
     */
    public static boolean verifySignature(Monitor signedData, Certificate2 signer) throws TlsException
    {
        // RSA receives the signature field exactly as stored, with the hash chosen from the
        // certificate's signature algorithm OID.
        if (signer.getKeyAlgorithmType() == 1)
            return CryptoProvider.verifyRsa((RsaKeyParameters)KeyUtil.toRsaKey(signer),
                    signedData.signatureValue.data, signedData.tbsCertificate.encode(),
                    KeyUtil.hashNameForOid(signedData.signatureAlgorithm.algorithm.oid));
        else if (signer.getKeyAlgorithmType() == 2)
        {
            DsaKeyParameters signerParams = (DsaKeyParameters)KeyUtil.toDsaKey(signer);

            DsaSigHolder sigParameters = new DsaSigHolder();
            // decodeAt offset 1 skips the BIT STRING unused-bits byte in front of the DER SEQUENCE
            // of r and s.
            sigParameters.decodeAt(signedData.signatureValue.data, 1);

            // r and s at 20 bytes each, as signDsa makes them
            byte[] csrSig = new byte[40];
            // padBytes strips a DER sign byte or restores dropped leading zeros, so a 21-byte r
            // beginning with 0x00 becomes 20 bytes and a 19-byte r gains one zero.
            System.arraycopy(KeyUtil.padBytes(20, sigParameters.r.data), 0, csrSig, 0, 20);
            System.arraycopy(KeyUtil.padBytes(20, sigParameters.s.data), 0, csrSig, 20, 20);

            return CryptoProvider.verifyDsa(signerParams, csrSig,
                    signedData.tbsCertificate.encode(), "SHA1");
        }
        else if (signer.getKeyAlgorithmType() == 3)
        {
            // EC and EdDSA signatures are passed from offset 1, dropping the unused-bits byte. The
            // EC hash comes from the ecdsa-with-SHA OID through ecdsaHashName.
            return CryptoProvider.verifyEc((EcKeyParameters)KeyUtil.toEcKey(signer),
                    new ByteArrayBuffer(signedData.signatureValue.data, 1, signedData.signatureValue.data.length-1).toByteArray(),
                    signedData.tbsCertificate.encode(), KeyUtil.ecdsaHashName(signedData.signatureAlgorithm.algorithm.oid));
        }
        else if (signer.getKeyAlgorithmType() == 4)
        {
            return CryptoProvider.verifyEc((EcKeyParameters)KeyUtil.toEdKey(signer),
                    new ByteArrayBuffer(signedData.signatureValue.data, 1, signedData.signatureValue.data.length-1).toByteArray(),
                    signedData.tbsCertificate.encode(), null);
        }

        return false;
    }

    /**
     * Maps RSA signature OIDs, plus 1.3.14.3.2.29, to digest names for signRsa and verifyRsa.
     * Anything else, including DSA and ECDSA OIDs, throws TlsException.
     */
    private static String hashNameForOid(String sOid) throws TlsException
    {
        if (sOid.equals("1.2.840.113549.1.1.2")) return "MD2";
        else if (sOid.equals("1.2.840.113549.1.1.4")) return "MD5";
        else if (sOid.equals("1.2.840.113549.1.1.5")
                || sOid.equals("1.3.14.3.2.29")) return "SHA1";
        else if (sOid.equals("1.2.840.113549.1.1.11")) return "SHA256";
        else if (sOid.equals("1.2.840.113549.1.1.12")) return "SHA384";
        else if (sOid.equals("1.2.840.113549.1.1.13")) return "SHA512";
        else if (sOid.equals("1.2.840.113549.1.1.14")) return "SHA224";

        throw new TlsException("Unsupported hash.");
    }

    /**
     * Maps ecdsa-with-SHA OIDs to digest names; the same OIDs appear in ecdsaOidForCurve and
     * signatureAlgorithmName.
     */
    private static String ecdsaHashName(String sOid) throws TlsException
    {
        if (sOid.equals("1.2.840.10045.4.1")) return "SHA1";
        else if (sOid.equals("1.2.840.10045.4.3.2")) return "SHA256";
        else if (sOid.equals("1.2.840.10045.4.3.3")) return "SHA384";
        else if (sOid.equals("1.2.840.10045.4.3.4")) return "SHA512";
        else if (sOid.equals("1.2.840.10045.4.3.1")) return "SHA224";

        throw new TlsException("Unsupported hash.");
    }

    /**
     * Pairs each NIST curve with the hash ecdsaHashName gives its OID: curve 0 with SHA256, 1 with
     * SHA384, 2 with SHA512. Edwards and unknown curves throw.
     */
    private static String ecdsaOidForCurve(int nCurve) throws TlsException
    {
        if (nCurve == 0) return "1.2.840.10045.4.3.2";
        else if (nCurve == 1) return "1.2.840.10045.4.3.3";
        else if (nCurve == 2) return "1.2.840.10045.4.3.4";

        throw new TlsException("Unsupported curve.");
    }

    /**
     * Null or empty selects the SHA-1 RSA OID. Otherwise the name is upper-cased and scanned for a
     * digest token in a fixed order, so "sha256WithRSAEncryption" gives the .1.1.11 OID. A name
     * with no recognized token is returned unchanged, which lets callers pass an OID directly.
     */
    public static String signatureOidForName(String name)
    {
        if (name == null || name.length() <= 0)
            return "1.2.840.113549.1.1.5";

        String upperName = name.toUpperCase();

        if (upperName.indexOf("MD2") >= 0)
            return "1.2.840.113549.1.1.2";
        else if (upperName.indexOf("MD5") >= 0)
            return "1.2.840.113549.1.1.4";
        else if (upperName.indexOf("SHA1") >= 0 || upperName.indexOf("SHA-1") >= 0)
            return "1.2.840.113549.1.1.5";
        else if (upperName.indexOf("SHA256") >= 0 || upperName.indexOf("SHA-256") >= 0)
            return "1.2.840.113549.1.1.11";
        else if (upperName.indexOf("SHA384") >= 0 || upperName.indexOf("SHA-384") >= 0)
            return "1.2.840.113549.1.1.12";
        else if (upperName.indexOf("SHA512") >= 0 || upperName.indexOf("SHA-512") >= 0)
            return "1.2.840.113549.1.1.13";
        else if (upperName.indexOf("SHA224") >= 0 || upperName.indexOf("SHA-224") >= 0)
            return "1.2.840.113549.1.1.14";

        return name;
    }

    //-------------------------------------------------------------------------
    // PKCS #12 encryption/decryption

    /**
     * Encrypts the specified text, using the algorithm specified by sAlgorithm, the random salt
     * specified by salt, the password specified by sPassword, and the iteration count specified
     * by nIterations.
     *
     * @param data The text to encrypt.
     * @param sAlgorithm The algorithm to use for encryption and key generation.
     * @param salt An array of bytes used for salting the text for additional security.
     * @param nIterations The number of iterations to perform for key generation.
     * @param sPassword The password used to encrypt the text.
     * @return An array of encrypted bytes.
     */
    private static byte[] encryptPkcs12(byte[] data, String sAlgorithm, byte[] salt, int nIterations, String sPassword)
    {
        // figure out how large the key needs to be.
        int keySize = 40;

        // Key sizes are in bits per PKCS#12 PBE OID. An OID not listed keeps 40 bits and, because
        // no branch below matches it, the method returns EMPTY_BYTES.
        if (sAlgorithm.equals("1.2.840.113549.1.12.1.1"))
            keySize = 128;
        else if (sAlgorithm.equals("1.2.840.113549.1.12.1.2"))
            keySize = 40;
        else if (sAlgorithm.equals("1.2.840.113549.1.12.1.3"))
            keySize = 192;
        else if (sAlgorithm.equals("1.2.840.113549.1.12.1.4"))
            keySize = 128;
        else if (sAlgorithm.equals("1.2.840.113549.1.12.1.5"))
            keySize = 128;
        else if (sAlgorithm.equals("1.2.840.113549.1.12.1.6"))
            keySize = 40;

        // build parameters for PKCS #12 key derivation.
        Pkcs12KdfParams pkcs12Params = new Pkcs12KdfParams();
        // PKCS#12 key derivation with SHA-1 over the password and salt; the key and the IV come
        // from separate derivation calls.
        pkcs12Params.setSalt(salt);
        pkcs12Params.setDigest("SHA1");
        pkcs12Params.setPassword(sPassword);

        try
        {
            // generate a key based on the password and the number of iterations.
            byte[] key = pkcs12Params.deriveKey(nIterations, keySize / 8);
            // 8-byte IV, the block size of DES and RC2; the RC4 branch does not use it.
            byte[] iv = pkcs12Params.deriveIv(nIterations, 8);

            if (sAlgorithm.equals("1.2.840.113549.1.12.1.1") || sAlgorithm.equals("1.2.840.113549.1.12.1.2"))
            {
                if (CryptoConstants.fipsMode)
                    throw new SnmpException(271, "Cannot open certificate store: RC4 is not supported in FIPS compliance mode.");
                return RcEngine.encrypt(data, key);
            }
            else if (sAlgorithm.equals("1.2.840.113549.1.12.1.3") || sAlgorithm.equals("1.2.840.113549.1.12.1.4"))
            {
                // The .12.1.3 and .12.1.4 OIDs both use DesEngine and differ only in the derived
                // key length, 24 or 16 bytes.
                return DesEngine.encrypt(data, key, iv);
            }
            else if (sAlgorithm.equals("1.2.840.113549.1.12.1.5") || sAlgorithm.equals("1.2.840.113549.1.12.1.6"))
            {
                if (CryptoConstants.fipsMode)
                    throw new SnmpException(271, "Cannot open certificate store: RC2 is not supported in FIPS compliance mode.");
                // RC2 also receives the effective key size in bits, e.g. 40 for .12.1.6.
                return Rc2Engine.encrypt(data, key, iv, keySize);
            }
        }
        catch (Exception e)
        {
            // Every failure inside the try is reported as an incorrect password with code 271.
            throw new SnmpException(271, "Cannot open certificate store: The specified password is not correct.");
        }

        return CryptoConstants.EMPTY_BYTES;
    }

    /**
     * Pads the given data with a byte of value 0 if the high bit of the first byte of the data
     * is set.  This will keep the data from being interpreted as a negative number.
     * @param bytes The data to pad.
     * @return The input data, padded if necessary.
     */
    private static byte[] padHighBit(byte[] bytes)
    {
        // A first byte of 0x80 or more would make the DER INTEGER negative, so a zero byte is
        // prepended: {0x80, 0x01} becomes {0x00, 0x80, 0x01}. Other arrays, including those
        // already starting with 0x00, are returned as the same object, and an empty array throws
        // on bytes[0].
        if ((bytes[0] & 0xFF) >= 128)
        {
            byte[] padded = new byte[bytes.length+1];
            System.arraycopy(bytes, 0, padded, 1, bytes.length);
            return padded;
        }

        return bytes;
    }

    /**
     * Adds a certificate bag to a safe bag list.
     * @param safeBagList The safe bag list that will receive the new certificate bag.
     * @param attributes A set of safe bag attributes.
     * @param certBagInfo A set of X509 certificate bag attributes.
     */
    private static void addSafeBag(SafeBagList safeBagList, AttributeSet attributes,
                                   CertBagInfo certBagInfo)
    {
        // The certId OID is the x509Certificate type, so certValue carries DER certificate bytes.
        CertBagWrapper certBag = new CertBagWrapper();
        certBag.certId.oid = "1.2.840.113549.1.9.22.1";
        certBag.certValue.inner = certBagInfo;

        SafeBag safeBag = new SafeBag();
        // certBag bag type. attributes may be null for chain certificates, which leaves them
        // without a localKeyId.
        safeBag.bagId.oid = "1.2.840.113549.1.12.10.1.3";
        safeBag.bagValue.inner = certBag;
        if (attributes != null)
            safeBag.bagAttributes.add(attributes);
        safeBagList.add(safeBag);
    }

    /**
     * Computes an HMAC-SHA1 over the specified data using the given password.
     * @param data The data for which to generate the MAC.
     * @param salt The salt to use for key derivation.
     * @param sPassword The password to use for key derivation.
     * @return The HMAC-SHA1 result.
     */
    private static byte[] computeHmacSha1(byte[] data, byte[] salt, String sPassword)
    {
        // build parameters for PKCS #12 key derivation.
        Pkcs12KdfParams pkcs12Params = new Pkcs12KdfParams();
        pkcs12Params.setSalt(salt);
        pkcs12Params.setDigest("SHA1");
        pkcs12Params.setPassword(sPassword);

        try
        {
            // derive the HMAC key.
            byte[] key = pkcs12Params.deriveMacKey(1, 20);

            // compute the HMAC-SHA1.
            MacEngine mac = CryptoProvider.createMac("HMACSHA1");
            CryptoProvider.setMacKey(mac, key);
            return mac.computeMac(data);
        }
        catch (Exception e)
        {
            // Failures are reported with code 222 as a wrong password, distinct from the 271 used
            // by encryptPkcs12.
            throw new SnmpException(222, "The specified password is not correct.");
        }
    }


    /**
     * Pulls the next token off the front of tr and returns it. A token is "=" or "," alone, a
     * double-quoted string with its quotes (a backslash skips the next character), or an unquoted
     * run up to the next separator with trailing spaces kept. Returns null when only whitespace
     * remains or a quote is never closed; in the unclosed case tr is not consumed, so
     * normalizeDistinguishedName ends up returning its input.
     */
    private static String formatDnToken(TokenReader tr)
    {
        TokenReader leftOver = new TokenReader();

        // eat the white space if any
        tr.trimStart();

        // if no chars, then no token to report
        if (tr.length() == 0)
            return null;

        // if the token is '=', or ',', it is also always read atomically
        if (tr.charAt(0) == '=' || tr.charAt(0) == ',')
        {
            // copyFrom plus keepRange gives a separate reader holding just the token, while tr
            // itself is advanced by skip.
            leftOver.copyFrom(tr);
            leftOver.keepRange(0, 1);

            tr.skip(1);
            return leftOver.getText();
        }

        // if we have a quoted token length of 1+, then we have the quoted token
        if (tr.charAt(0) == '"')
        {
            int ii = 1;
            while (ii < tr.length())
            {
                // A backslash skips one extra character, so an escaped quote does not end the
                // token.
                if (tr.charAt(ii) == '\\') ii++;
                else if (tr.charAt(ii) == '\"')
                {
                    // take the quoted token including both quotes
                    leftOver.copyFrom(tr);
                    leftOver.keepRange(0, ii+1);

                    // Pull the length of the quoted token off of the reader
                    tr.skip(ii+1);
                    return leftOver.getText();
                }
                ii++;
            }
            return null;
        }

        // else, we have a string of some length >= 1, that is terminated by ',' or '='
        int ii = 0;
        while (ii < tr.length())
        {
            // Escapes work the same way in unquoted tokens: "a\,b" stays one token, backslash
            // included.
            if (tr.charAt(ii) == '\\') ii++;
            else if (tr.charAt(ii) == ',' || tr.charAt(ii) == '=')
            {
                // take the token up to the separator
                leftOver.copyFrom(tr);
                leftOver.keepRange(0, ii);

                // Pull the length of the token off of the reader
                tr.skip(ii);
                return leftOver.getText();
            }
            ii++;
        }

        // Otherwise, we consume the reader and return the final token;
        leftOver.copyFrom(tr);
        // No separator is left, so the rest of the input is the token and tr becomes empty.
        tr.clear();
        return leftOver.getText();
    }

    /**
     * Normalizes a distinguished name: attribute names are mapped to their short forms and
     * the attributes are sorted.
     *
     * @param dn The distinguished name string.
     * @return The normalized distinguished name string.
     */
    public static String normalizeDistinguishedName(String dn)
    {
        String result = "";

        try
        {
            Vector attrNames = new Vector();
            Vector attrValues = new Vector();
            TokenReader tr = new TokenReader();
            tr.setText(dn);

            // loop the tokens string
            while (tr.length() > 0)
            {
                // try to tokenize a name
                String sName = KeyUtil.formatDnToken(tr);

                // next token must be '='
                if (!"=".equals(KeyUtil.formatDnToken(tr)))
                    return dn;

                // next token must be value
                String sValue = KeyUtil.formatDnToken(tr);

                // lookup the name if it looks like an OID and is in the known OID set
                if (sName.contains(".") && KeyUtil.oidNames.containsKey(sName))
                    sName = KeyUtil.getOidName(sName);

                // add the token pair to the arrays
                attrNames.add(sName.toUpperCase());
                // Values are kept verbatim, quotes and right-hand spaces included, so "CN=a ,O=b"
                // and "CN=a,O=b" normalize differently.
                attrValues.add(sValue);

                // token or null must be ',' or EOL
                String sComma = KeyUtil.formatDnToken(tr);
                // No token at the end of input is normal termination; no token while text is still
                // left means an unclosed quote.
                if (sComma == null && tr.length() == 0)
                    break;
                if (!",".equals(sComma))
                    return dn;
            }

            // run the normalization rules
            for (int ii = 0; ii < attrNames.size(); ++ii)
            {
                // S is ST
                if (((String)attrNames.get(ii)).equals("S"))
                    attrNames.setElementAt("ST", ii);

                // EMAIL and EMAILADDRESS are E
                if (((String)attrNames.get(ii)).equals("EMAIL"))
                    attrNames.setElementAt("E", ii);
                if (((String)attrNames.get(ii)).equals("EMAILADDRESS"))
                    attrNames.setElementAt("E", ii);

                // TITLE is T
                if (((String)attrNames.get(ii)).equals("TITLE"))
                    attrNames.setElementAt("T", ii);
            }

            // sort the list in order
            for (int item = 0; item < attrNames.size(); ++item)
                for (int slot = attrNames.size() - 1; slot > item; --slot)
                {
                    // Bubble sort: each outer pass moves the smallest remaining pair down to
                    // position item by swapping adjacent pairs from the end, keeping names and
                    // values in step.
                    String slotAttr = (String)attrNames.get(slot-1);
                    String slotNext = (String)attrNames.get(slot);
                    String slotValue = (String)attrValues.get(slot-1);
                    String slotNextValue = (String)attrValues.get(slot);

                    // Ties on the name are broken by value, so "OU=z,OU=a" sorts to OU=a,OU=z and
                    // two DNs listing the same attributes in different orders normalize alike.
                    if (slotAttr.compareTo(slotNext) > 0
                            || (slotAttr.compareTo(slotNext) == 0 && slotValue.compareTo(slotNextValue) > 0))
                    {
                        // swap the items around
                        attrNames.setElementAt(slotNext, slot-1);
                        attrValues.setElementAt(slotNextValue, slot-1);
                        attrNames.setElementAt(slotAttr, slot);
                        attrValues.setElementAt(slotValue, slot);
                    }
                }

            // Assemble the result string
            for (int ii = 0; ii < attrNames.size(); ++ii)
            {
                if (result.length() > 0)
                    result += ",";
                result += attrNames.get(ii) + "=" + attrValues.get(ii);
            }

            return result;
        }
        catch (java.lang.Exception _ex)
        {
            result = dn;	// if things didn't work out, just return the original
        }

        return result;
    }

    /**
     * Decodes the DER contained inside the specified byte array into an X509Certificate
     * object.
     * @param bytes The encoded X.509 data.
     * @return An X509Certificate object.
     */
    public static X509Certificate parseCertificate(byte[] bytes)
    {
        // Null or empty input is rejected with code 280 before a factory is created.
        if (bytes == null || bytes.length == 0)
            throw new SnmpException(280, "The certificate could not be decoded: certificate data is empty.");

        InputStream inputStream = new ByteArrayInputStream(bytes);

        try
        {
            // The standard X.509 CertificateFactory accepts DER or Base64 PEM input; its parse
            // errors are rethrown as code 280.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate)cf.generateCertificate(inputStream);
            return certificate;
        }
        catch (Exception e)
        {
            String message = "The certificate could not be decoded: " + SnmpException.messageOf(e);
            throw new SnmpException(280, message);
        }
        finally
        {
            // close the stream.
            try
            {
                if (inputStream != null)
                    inputStream.close();
            }
            catch (IOException e) {}
        }
    }

    /**
     * Gives display names for common signature OIDs first, then falls back to describeOid, which
     * returns the OID itself when it knows no name. parseCsr stores the result as the
     * certificate's signature algorithm.
     */
    public static String signatureAlgorithmName(String sOidOrName)
    {
        if (sOidOrName.equals("1.3.14.3.2.29"))
            return "sha1RSA";
        if (sOidOrName.equals("1.2.840.113549.1.1.5"))
            return "RSA_SHA1RSA";
        if (sOidOrName.equals("1.2.840.10040.4.3"))
            return "DATA_STRUCTURE";
        if (sOidOrName.equals("1.2.840.113549.1.1.4"))
            return "RSA_MD5";
        if (sOidOrName.equals("1.2.840.10045.4.1"))
            return "ECDSA_SHA1";
        if (sOidOrName.equals("1.2.840.10045.4.3.1"))
            return "ECDSA_SHA224";
        if (sOidOrName.equals("1.2.840.10045.4.3.2"))
            return "ECDSA_SHA256";
        if (sOidOrName.equals("1.2.840.10045.4.3.3"))
            return "ECDSA_SHA384";
        if (sOidOrName.equals("1.2.840.10045.4.3.4"))
            return "ECDSA_SHA512";
        if (sOidOrName.equals("1.3.101.112") ||
                sOidOrName.equals("1.3.101.113"))
            return "EdDSA";
        return describeOid(sOidOrName);
    }

    /**
     * Returns a descriptive name for the specified OID.
     * @param sOid An OID.
     * @return A descriptive name for the specified OID.
     */
    public static String describeOid(String sOid)
    {
        // Sequential exact-match table from OID to display name. The first matching test wins, and
        // an unknown OID is returned as given.
        if (sOid.equals("1.2.840.113549"))
            return "RSA";

        if (sOid.equals("1.2.840.113549.1"))
            return "PKCS";

        if (sOid.equals("1.2.840.113549.2"))
            return "RSA_HASH";

        if (sOid.equals("1.2.840.113549.3"))
            return "RSA_ENCRYPT";

        if (sOid.equals("1.2.840.113549.1.1"))
            return "PKCS_1";

        if (sOid.equals("1.2.840.113549.1.2"))
            return "PKCS_2";

        if (sOid.equals("1.2.840.113549.1.3"))
            return "PKCS_3";

        if (sOid.equals("1.2.840.113549.1.4"))
            return "PKCS_4";

        if (sOid.equals("1.2.840.113549.1.5"))
            return "PKCS_5";

        if (sOid.equals("1.2.840.113549.1.6"))
            return "PKCS_6";

        if (sOid.equals("1.2.840.113549.1.7"))
            return "PKCS_7";

        if (sOid.equals("1.2.840.113549.1.8"))
            return "PKCS_8";

        if (sOid.equals("1.2.840.113549.1.9"))
            return "PKCS_9";

        if (sOid.equals("1.2.840.113549.1.10"))
            return "PKCS_10";

        if (sOid.equals("1.2.840.113549.1.12"))
            return "PKCS_12";

        if (sOid.equals("1.2.840.113549.1.1.2"))
            return "RSA_MD2";

        if (sOid.equals("1.2.840.113549.1.1.3"))
            return "RSA_MD4";

        if (sOid.equals("1.2.840.113549.1.1.4"))
            return "RSA_MD5";

        if (sOid.equals("1.2.840.113549.1.1.1"))
            return "RSA_RSA";

        if (sOid.equals("1.2.840.113549.1.1.2"))
            return "RSA_MD2RSA";

        if (sOid.equals("1.2.840.113549.1.1.3"))
            return "RSA_MD4RSA";

        if (sOid.equals("1.2.840.113549.1.1.4"))
            return "RSA_MD5RSA";

        if (sOid.equals("1.2.840.113549.1.1.5"))
            return "RSA_SHA1RSA";

        if (sOid.equals("1.2.840.113549.1.1.6"))
            return "RSA_SETOAEP_RSA";

        if (sOid.equals("1.2.840.113549.1.1.11"))
            return "RSA_SHA256RSA";

        if (sOid.equals("1.2.840.113549.1.1.12"))
            return "RSA_SHA384RSA";

        if (sOid.equals("1.2.840.113549.1.1.13"))
            return "RSA_SHA512RSA";

        if (sOid.equals("1.2.840.113549.1.1.14"))
            return "RSA_SHA224RSA";

        if (sOid.equals("1.2.840.113549.1.3.1"))
            return "RSA_DH";

        if (sOid.equals("1.2.840.113549.1.7.1"))
            return "RSA_data";

        if (sOid.equals("1.2.840.113549.1.7.2"))
            return "RSA_signedData";

        if (sOid.equals("1.2.840.113549.1.7.3"))
            return "RSA_envelopedData";

        if (sOid.equals("1.2.840.113549.1.7.4"))
            return "RSA_signEnvData";

        if (sOid.equals("1.2.840.113549.1.7.5"))
            return "RSA_digestedData";

        if (sOid.equals("1.2.840.113549.1.7.5"))
            return "RSA_hashedData";

        if (sOid.equals("1.2.840.113549.1.7.6"))
            return "RSA_encryptedData";

        if (sOid.equals("1.2.840.113549.1.9.1"))
            return "RSA_emailAddr";

        if (sOid.equals("1.2.840.113549.1.9.2"))
            return "RSA_unstructName";

        if (sOid.equals("1.2.840.113549.1.9.3"))
            return "RSA_contentType";

        if (sOid.equals("1.2.840.113549.1.9.4"))
            return "RSA_messageDigest";

        if (sOid.equals("1.2.840.113549.1.9.5"))
            return "RSA_signingTime";

        if (sOid.equals("1.2.840.113549.1.9.6"))
            return "RSA_counterSign";

        if (sOid.equals("1.2.840.113549.1.9.7"))
            return "RSA_challengePwd";

        if (sOid.equals("1.2.840.113549.1.9.8"))
            return "RSA_unstructAddr";

        if (sOid.equals("1.2.840.113549.1.9.9"))
            return "RSA_extCertAttrs";

        if (sOid.equals("1.2.840.113549.1.9.15"))
            return "RSA_SMIMECapabilities";

        if (sOid.equals("1.2.840.113549.1.9.15.1"))
            return "RSA_preferSignedData";

        if (sOid.equals("1.2.840.113549.3.2"))
            return "RSA_RC2CBC";

        if (sOid.equals("1.2.840.113549.3.4"))
            return "RSA_RC4";

        if (sOid.equals("1.2.840.113549.3.7"))
            return "RSA_DES_EDE3_CBC";

        if (sOid.equals("1.2.840.113549.3.9"))
            return "RSA_RC5_CBCPad";

        if (sOid.equals("1.2.840.10046"))
            return "ANSI_x942";

        if (sOid.equals("1.2.840.10046.2.1"))
            return "ANSI_x942_DH";

        if (sOid.equals("1.2.840.10040"))
            return "X957";

        if (sOid.equals("1.2.840.10040.4.1"))
            return "X957_DSA";

        if (sOid.equals("1.2.840.10040.4.3"))
            return "DATA_STRUCTURE";

        if (sOid.equals("2.16.840.1.101.3.4.3.2"))
            return "dsa-with-sha256";

        if (sOid.equals("2.5"))
            return "DS";

        if (sOid.equals("2.5.8"))
            return "DSALG";

        if (sOid.equals("2.5.8.1"))
            return "DSALG_CRPT";

        if (sOid.equals("2.5.8.2"))
            return "DSALG_HASH";

        if (sOid.equals("2.5.8.3"))
            return "DSALG_SIGN";

        if (sOid.equals("2.5.8.1.1"))
            return "DSALG_RSA";

        if (sOid.equals("1.3.14"))
            return "OIW";

        if (sOid.equals("1.3.14.3.2"))
            return "OIWSEC";

        if (sOid.equals("1.3.14.3.2.2"))
            return "OIWSEC_md4RSA";

        if (sOid.equals("1.3.14.3.2.3"))
            return "OIWSEC_md5RSA";

        if (sOid.equals("1.3.14.3.2.4"))
            return "OIWSEC_md4RSA2";

        if (sOid.equals("1.3.14.3.2.6"))
            return "OIWSEC_desECB";

        if (sOid.equals("1.3.14.3.2.7"))
            return "OIWSEC_desCBC";

        if (sOid.equals("1.3.14.3.2.8"))
            return "OIWSEC_desOFB";

        if (sOid.equals("1.3.14.3.2.9"))
            return "OIWSEC_desCFB";

        if (sOid.equals("1.3.14.3.2.10"))
            return "OIWSEC_desMAC";

        if (sOid.equals("1.3.14.3.2.11"))
            return "OIWSEC_rsaSign";

        if (sOid.equals("1.3.14.3.2.12"))
            return "OIWSEC_dsa";

        if (sOid.equals("1.3.14.3.2.13"))
            return "OIWSEC_shaDSA";

        if (sOid.equals("1.3.14.3.2.14"))
            return "OIWSEC_mdc2RSA";

        if (sOid.equals("1.3.14.3.2.15"))
            return "OIWSEC_shaRSA";

        if (sOid.equals("1.3.14.3.2.16"))
            return "OIWSEC_dhCommMod";

        if (sOid.equals("1.3.14.3.2.17"))
            return "OIWSEC_desEDE";

        if (sOid.equals("1.3.14.3.2.18"))
            return "OIWSEC_sha";

        if (sOid.equals("1.3.14.3.2.19"))
            return "OIWSEC_mdc2";

        if (sOid.equals("1.3.14.3.2.20"))
            return "OIWSEC_dsaComm";

        if (sOid.equals("1.3.14.3.2.21"))
            return "OIWSEC_dsaCommSHA";

        if (sOid.equals("1.3.14.3.2.22"))
            return "OIWSEC_rsaXchg";

        if (sOid.equals("1.3.14.3.2.23"))
            return "OIWSEC_keyHashSeal";

        if (sOid.equals("1.3.14.3.2.24"))
            return "OIWSEC_md2RSASign";

        if (sOid.equals("1.3.14.3.2.25"))
            return "OIWSEC_md5RSASign";

        if (sOid.equals("1.3.14.3.2.26"))
            return "OIWSEC_sha1";

        if (sOid.equals("1.3.14.3.2.27"))
            return "OIWSEC_dsaSHA1";

        if (sOid.equals("1.3.14.3.2.28"))
            return "OIWSEC_dsaCommSHA1";

        if (sOid.equals("1.3.14.3.2.29"))
            return "OIWSEC_sha1RSASign";

        if (sOid.equals("1.3.14.7.2"))
            return "OIWDIR";

        if (sOid.equals("1.3.14.7.2.1"))
            return "OIWDIR_CRPT";

        if (sOid.equals("1.3.14.7.2.2"))
            return "OIWDIR_HASH";

        if (sOid.equals("1.3.14.7.2.3"))
            return "OIWDIR_SIGN";

        if (sOid.equals("1.3.14.7.2.2.1"))
            return "OIWDIR_md2";

        if (sOid.equals("1.3.14.7.2.3.1"))
            return "OIWDIR_md2RSA";

        if (sOid.equals("2.16.840.1.101.2.1"))
            return "INFOSEC";

        if (sOid.equals("2.16.840.1.101.2.1.1.1"))
            return "INFOSEC_sdnsSignature";

        if (sOid.equals("2.16.840.1.101.2.1.1.2"))
            return "INFOSEC_mosaicSignature";

        if (sOid.equals("2.16.840.1.101.2.1.1.3"))
            return "INFOSEC_sdnsConfidentiality";

        if (sOid.equals("2.16.840.1.101.2.1.1.4"))
            return "INFOSEC_mosaicConfidentiality";

        if (sOid.equals("2.16.840.1.101.2.1.1.5"))
            return "INFOSEC_sdnsIntegrity";

        if (sOid.equals("2.16.840.1.101.2.1.1.6"))
            return "INFOSEC_mosaicIntegrity";

        if (sOid.equals("2.16.840.1.101.2.1.1.7"))
            return "INFOSEC_sdnsTokenProtection";

        if (sOid.equals("2.16.840.1.101.2.1.1.8"))
            return "INFOSEC_mosaicTokenProtection";

        if (sOid.equals("2.16.840.1.101.2.1.1.9"))
            return "INFOSEC_sdnsKeyManagement";

        if (sOid.equals("2.16.840.1.101.2.1.1.10"))
            return "INFOSEC_mosaicKeyManagement";

        if (sOid.equals("2.16.840.1.101.2.1.1.11"))
            return "INFOSEC_sdnsKMandSig";

        if (sOid.equals("2.16.840.1.101.2.1.1.12"))
            return "INFOSEC_mosaicKMandSig";

        if (sOid.equals("2.16.840.1.101.2.1.1.13"))
            return "INFOSEC_SuiteASignature";

        if (sOid.equals("2.16.840.1.101.2.1.1.14"))
            return "INFOSEC_SuiteAConfidentiality";

        if (sOid.equals("2.16.840.1.101.2.1.1.15"))
            return "INFOSEC_SuiteAIntegrity";

        if (sOid.equals("2.16.840.1.101.2.1.1.16"))
            return "INFOSEC_SuiteATokenProtection";

        if (sOid.equals("2.16.840.1.101.2.1.1.17"))
            return "INFOSEC_SuiteAKeyManagement";

        if (sOid.equals("2.16.840.1.101.2.1.1.18"))
            return "INFOSEC_SuiteAKMandSig";

        if (sOid.equals("2.16.840.1.101.2.1.1.19"))
            return "INFOSEC_mosaicUpdatedSig";

        if (sOid.equals("2.16.840.1.101.2.1.1.20"))
            return "INFOSEC_mosaicKMandUpdSig";

        if (sOid.equals("2.16.840.1.101.2.1.1.21"))
            return "INFOSEC_mosaicUpdatedInteg";

        return sOid;
    }

    // -------------------------------------------------------------------------
    // Export / Import

    /**
     * Serializes a private/public key to a PKCS#1 PEM string.
     *
     * @param p RSA private/public key parameters.
     * @return The PEM-encoded string.
     */
    public static String toPemRsa(RsaKeyParameters p)
    {
        // PKCS#1 PEM text, labelled RSA PRIVATE KEY when d or both primes are present and RSA
        // PUBLIC KEY otherwise.
        return SnmpUtil.bytesToString(KeyUtil.toRsaPemBytes(p, true));
    }

    /**
     * Serializes a private/public key to PKCS#1 DER, optionally wrapped in PEM.
     *
     * @param p RSA private/public key parameters.
     * @param wrap true to wrap the DER bytes in a PEM structure.
     * @return The encoded key.
     */
    public static byte[] toRsaPemBytes(RsaKeyParameters p, boolean wrap)
    {
        // build the DER-encoded PKCS #1 bytes.
        DerBuilder derBuilder = new DerBuilder();

        derBuilder.makeSequence();
        // A key counts as private when d, or both p and q, are non-empty; only then is the leading
        // version INTEGER 0 written.
        boolean isPrivate = (p.privateExponent != null && p.privateExponent.length > 0) || (
                p.primeP != null && p.primeP.length > 0 && p.primeQ != null && p.primeQ.length > 0);
        if (isPrivate) derBuilder.writeInteger(0);

        // Fields are written in RSAPrivateKey order and each one is skipped when null or empty, so
        // a public key yields SEQUENCE { n, e }.
        if (p.modulus != null && p.modulus.length > 0) derBuilder.writeBigInteger(p.modulus);
        if (p.publicExponent != null && p.publicExponent.length > 0) derBuilder.writeBigInteger(p.publicExponent);

        if (p.privateExponent != null && p.privateExponent.length > 0) derBuilder.writeBigInteger(p.privateExponent);

        if (p.primeP != null && p.primeP.length > 0) derBuilder.writeBigInteger(p.primeP);
        if (p.primeQ != null && p.primeQ.length > 0) derBuilder.writeBigInteger(p.primeQ);
        if (p.exponentP != null && p.exponentP.length > 0) derBuilder.writeBigInteger(p.exponentP);
        if (p.exponentQ != null && p.exponentQ.length > 0) derBuilder.writeBigInteger(p.exponentQ);
        if (p.coefficient != null && p.coefficient.length > 0) derBuilder.writeBigInteger(p.coefficient);

        // wrap the bytes in a PEM structure.
        return wrap ? SnmpUtil.wrapPem(derBuilder.toByteArray(),
                "RSA " + (isPrivate ? "PRIVATE" : "PUBLIC") + " KEY")
                : derBuilder.toByteArray();
    }

    /**
     * Serializes a private/public key to a PEM string.
     *
     * @param p DSA private/public key parameters.
     * @return The PEM string.
     */
    public static String toPemDsa(DsaKeyParameters p)
    {
        // DSA PEM text, labelled DSA PRIVATE KEY when x is present.
        return SnmpUtil.bytesToString(KeyUtil.toDsaPemBytes(p, true));
    }

    /**
     * Serializes a private/public key to DER, optionally wrapped in PEM.
     *
     * @param p DSA private/public key parameters.
     * @param wrap true to wrap the DER bytes in a PEM structure.
     * @return The encoded key.
     */
    public static byte[] toDsaPemBytes(DsaKeyParameters p, boolean wrap)
    {
        // build the DER-encoded key bytes.
        DerBuilder derBuilder = new DerBuilder();

        derBuilder.makeSequence();
        // Private when x is non-empty. The layout is SEQUENCE { 0, p, q, g, y, x } for private
        // keys and SEQUENCE { p, q, g, y } otherwise, with any empty field left out.
        boolean isPrivate = p.x != null && p.x.length > 0;
        if (isPrivate) derBuilder.writeInteger(0);

        if (p.p != null && p.p.length > 0) derBuilder.writeBigInteger(p.p);
        if (p.q != null && p.q.length > 0) derBuilder.writeBigInteger(p.q);
        if (p.g != null && p.g.length > 0) derBuilder.writeBigInteger(p.g);
        if (p.y != null && p.y.length > 0) derBuilder.writeBigInteger(p.y);
        if (p.x != null && p.x.length > 0) derBuilder.writeBigInteger(p.x);

        // wrap the bytes in a PEM structure.
        return wrap ? SnmpUtil.wrapPem(derBuilder.toByteArray(),
                "DSA " + (isPrivate ? "PRIVATE" : "PUBLIC") + " KEY")
                : derBuilder.toByteArray();
    }

    /**
     * Serializes an RSA key to a PKCS#8 (private) or SubjectPublicKeyInfo (public) PEM string.
     *
     * @param p RSA private/public key parameters.
     * @return The PEM-encoded string.
     */
    public static String rsaPrivateKeyToPem(RsaKeyParameters p)
    {
        // build the DER-encoded PKCS #8 bytes.
        DerBuilder derBuilder = new DerBuilder();

        derBuilder.makeSequence();
        // Same private test as toRsaPemBytes, which supplies the inner PKCS#1 bytes below.
        boolean isPrivate = (p.privateExponent != null && p.privateExponent.length > 0) || (
                p.primeP != null && p.primeP.length > 0 && p.primeQ != null && p.primeQ.length > 0);

        //  RSAPrivateKey ::= SEQUENCE {
        //      version           Version,
        //      modulus           INTEGER,  -- n
        //      publicExponent    INTEGER,  -- e
        //      privateExponent   INTEGER,  -- d
        //      prime1            INTEGER,  -- p
        //      prime2            INTEGER,  -- q
        //      exponent1         INTEGER,  -- d mod (p-1)
        //      exponent2         INTEGER,  -- d mod (q-1)
        //      coefficient       INTEGER,  -- (inverse of q) mod p
        //      otherPrimeInfos   OtherPrimeInfos OPTIONAL
        //  }
        byte[] algoData = KeyUtil.toRsaPemBytes(p, false);

        // PrivateKeyInfo ::= SEQUENCE {
        //      version         Version,
        //      privateKeyAlgorithm     AlgorithmIdentifier,
        //      privateKey              OCTET STRING
        //  }
        if (isPrivate) derBuilder.writeInteger(0);
        // AlgorithmIdentifier for rsaEncryption with an explicit NULL parameter.
        DerBuilder keyParams = new DerBuilder();
        keyParams.makeSequence();
        keyParams.writeOid("1.2.840.113549.1.1.1");
        keyParams.writeNull();
        derBuilder.writeChild(keyParams);
        // Private keys nest the PKCS#1 bytes in an OCTET STRING (tag 4) to form PrivateKeyInfo.
        // Public keys put RSAPublicKey in a BIT STRING (tag 3) to form SubjectPublicKeyInfo, which
        // has no version field.
        if (isPrivate) derBuilder.writeWrapped(algoData, 4);
        else derBuilder.writeBitString(algoData, 3);

        // wrap the bytes in a PEM structure.
        return SnmpUtil.bytesToString(SnmpUtil.wrapPem(derBuilder.toByteArray(),
                isPrivate ? "PRIVATE KEY" : "PUBLIC KEY"));
    }

    /**
     * Serializes a DSA key to a PKCS#8 (private) or SubjectPublicKeyInfo (public) PEM string.
     *
     * @param p DSA private/public key parameters.
     * @return The PEM-encoded string.
     */
    public static String dsaPrivateKeyToPem(DsaKeyParameters p)
    {
        // build the DER-encoded PKCS #8 bytes.
        DerBuilder derBuilder = new DerBuilder();

        //  Dss-Prv ::= INTEGER  -- X
        //  Dss-Prv-Params ::= SEQUENCE {
        //          p INTEGER,
        //          q INTEGER,
        //          g INTEGER
        //  }
        derBuilder.makeSequence();
        // Private when x is non-empty. That adds the version 0 which PrivateKeyInfo has and
        // SubjectPublicKeyInfo lacks.
        boolean isPrivate = p.x != null && p.x.length > 0;
        if (isPrivate) derBuilder.writeInteger(0);
        DerBuilder keyParams = new DerBuilder();
        keyParams.makeSequence();
        keyParams.writeOid("1.2.840.10040.4.1");
        DerBuilder paramsData = new DerBuilder();
        paramsData.makeSequence();
        // p, q and g are written unconditionally, so the holder must have them even for public
        // keys.
        paramsData.writeBigInteger(p.p);
        paramsData.writeBigInteger(p.q);
        paramsData.writeBigInteger(p.g);
        keyParams.writeChild(paramsData);
        derBuilder.writeChild(keyParams);
        // Private output holds x as a DER INTEGER inside an OCTET STRING; public output holds y as
        // a DER INTEGER inside a BIT STRING.
        if (isPrivate) {
            DerBuilder keyData = new DerBuilder();
            keyData.writeBigInteger(p.x);
            derBuilder.writeWrapped(keyData.toByteArray(), 4);
        } else {
            DerBuilder keyData = new DerBuilder();
            keyData.writeBigInteger(p.y);
            derBuilder.writeBitString(keyData.toByteArray(), 3);
        }

        // wrap the bytes in a PEM structure.
        return SnmpUtil.bytesToString(SnmpUtil.wrapPem(derBuilder.toByteArray(),
                isPrivate ? "PRIVATE KEY" : "PUBLIC KEY"));
    }

    /**
     * Encodes an EC private/public key pair into a PEM string.
     *
     * @param p An EC keycache containing the EC key information.
     * @param bVerintifier true to export the public key only, or false to export the private key.
     * @return A PEM string containing the EC key, or an empty string for an unsupported curve.
     */
    public static String encodeEcKeyPem(EcKeyParameters p, boolean bVerintifier)
    {
        // Only curves 0–2 are supported, the ones encodeJwk names P-256, P-384 and P-521. Edwards
        // and unknown curves return "" rather than throwing.
        if (p.curve != 0 && p.curve != 1 && p.curve != 2)
            return "";

        // bVerintifier true forces public output even when a private scalar exists, and a holder
        // without a private scalar is written as a public key.
        boolean isPrivate = !bVerintifier && (p.privateKey != null && p.privateKey.length > 0);

        // build the DER data.
        DerBuilder derWriter = new DerBuilder();

        // ECPrivateKey ::= SEQUENCE {
        //   version        INTEGER { ecPrivkeyVer1(1) } (ecPrivkeyVer1),
        //   privateKey     OCTET STRING,
        //   parameters [0] ECParameters {{ NamedCurve }} OPTIONAL,
        //   publicKey  [1] BIT STRING OPTIONAL
        // }
        // SubjectPublicKeyInfo  ::=  SEQUENCE  {
        //  algorithm            AlgorithmIdentifier,
        //  subjectPublicKey     BIT STRING
        // }
        derWriter.beginSequence();
        // Version 0 makes the outer structure a PrivateKeyInfo; for public output the same
        // sequence is a SubjectPublicKeyInfo.
        if (isPrivate) derWriter.writeInteger(0);
        derWriter.beginSequence();
        derWriter.writeOid("1.2.840.10045.2.1"); // ECC
        // Coordinate byte length of the curve: 32, 48 or 66, where 66 is 521 bits rounded up to
        // whole bytes.
        int nCoordinateSize;
        if (p.curve == 0)
        {
            derWriter.writeOid("1.2.840.10045.3.1.7");
            nCoordinateSize = 32;
        }
        else if (p.curve == 1)
        {
            derWriter.writeOid("1.3.132.0.34");
            nCoordinateSize = 48;
        }
        else
        {
            derWriter.writeOid("1.3.132.0.35");
            nCoordinateSize = 66;
        }
        derWriter.endSequence();

        if (isPrivate) {
            // The private key is an OCTET STRING (tag 4) wrapping the ECPrivateKey sketched above,
            // with version 1 and the raw scalar. The curve is not repeated inside, since the outer
            // AlgorithmIdentifier names it.
            derWriter.beginContext(4);
            derWriter.beginSequence();
            derWriter.writeInteger(1);
            derWriter.writeTagged(p.privateKey, 4);
            // The public point is added under [1] only when both coordinates are present. It is
            // 0x04 followed by X and Y padded to the coordinate length, 65 bytes for curve 0.
            if (p.x != null && p.x.length > 0 && p.y != null && p.y.length > 0) {
                // public key
                ByteArrayBuffer pubData = new ByteArrayBuffer();
                pubData.appendByte((byte) 4);
                pubData.append(EcKeyParameters.padToLength(p.x, nCoordinateSize));
                pubData.append(EcKeyParameters.padToLength(p.y, nCoordinateSize));
                derWriter.beginContext(0xa1);
                derWriter.writeBitString(pubData.toByteArray(), 3);
                derWriter.endContext();
            }
            derWriter.endSequence();
            derWriter.endContext();
        } else {
            // Public output needs both coordinates; the point is built the same way as the
            // optional [1] field.
            ByteArrayBuffer pubData = new ByteArrayBuffer();
            pubData.appendByte((byte)4);
            pubData.append(EcKeyParameters.padToLength(p.x, nCoordinateSize));
            pubData.append(EcKeyParameters.padToLength(p.y, nCoordinateSize));
            derWriter.writeBitString(pubData.toByteArray(), 3); // public key
        }
        derWriter.endSequence();

        return SnmpUtil.bytesToString(SnmpUtil.wrapPem(derWriter.toByteArray(),
                isPrivate ? "PRIVATE KEY" : "PUBLIC KEY"));
    }

    /**
     * Encodes an EdDSA private/public key pair into a PEM string.
     *
     * @param p An EdDSA keycache containing the key information.
     * @param bVerintifier true to export the public key only, or false to export the private key.
     * @return A PEM string containing the EdDSA key.
     */
    public static String encodeEdKey(EcKeyParameters p, boolean bVerintifier)
    {
        // Accepts only curves 3 and 4; anything else returns an empty string.
        if (p.curve != 4 && p.curve != 3)
            return "";

        boolean isPrivate = !bVerintifier && (p.edPrivateKey != null && p.edPrivateKey.length > 0);
        boolean isPublic = (p.edPublicKey != null && p.edPublicKey.length > 0);

        DerBuilder derWriter = new DerBuilder();
        derWriter.beginSequence();
        // Version 1 signals that an optional public key follows the private key; without a public
        // key, version 0 is written.
        if (isPrivate) derWriter.writeInteger(isPublic ? 1 : 0);
        derWriter.beginSequence();
        derWriter.writeOid(p.curve == 3 ? "1.3.6.1.4.1.11591.15.1" : "1.3.6.1.4.1.11591.15.2");
        derWriter.endSequence();

        if (isPrivate) {
            // The private key is an OCTET STRING holding another OCTET STRING (tag 4) with the raw
            // key bytes.
            derWriter.beginOctetString();
            derWriter.writeTagged(p.edPrivateKey, 4);
            derWriter.endOctetString();
            // The public key, when known, follows under context tag 129 (0x81, [1] primitive) as
            // raw bytes.
            if (isPublic)
                derWriter.writeTagged(p.edPublicKey, 129);
        } else {
            // Public-only output is a SubjectPublicKeyInfo: the algorithm, then the raw public key
            // in a BIT STRING.
            derWriter.writeBitString(p.edPublicKey, 3);
        }
        derWriter.endSequence();

        return SnmpUtil.bytesToString(SnmpUtil.wrapPem(derWriter.toByteArray(),
                isPrivate ? "PRIVATE KEY" : "PUBLIC KEY"));
    }

    /**
     * Parses comma-separated "type:value" entries into GeneralNames; for example,
     * "dns:host1,uri:urn:x" gives a dNSName and a URI whose value is "urn:x". Types are
     * lower-cased and matched by prefix, so "DNS:" and "dnsname:" both work, while dirname,
     * othername and unknown types throw.
     */
    public static GeneralNames parseSubjectAltNames(String sAltNames)
    {
        GeneralNames value = new GeneralNames();

        String[] list = SnmpUtil.split(sAltNames, ",");

        for (int i = 0; i < list.length; i++)
        {
            String l = list[i];
            int index = l.indexOf(':');
            // A colon must exist and must not come first. Everything after the first colon is the
            // name, so values may contain colons.
            if (index <= 0 || index >= l.length())
                throw new SnmpException("Bad format in SubjectAltNames");
            // Entries are not trimmed, so a space after a comma stays at the start of the type, no
            // prefix matches, and the entry throws.
            String type = l.substring(0, index).toLowerCase();
            String name = l.substring(index + 1);

            Asn1Element san;
            SanValue sanVal = new SanValue();
            sanVal.name = name;
            san = sanVal;
            int sanType;
            if (type.startsWith("email"))
                sanType = 1;
            else if (type.startsWith("uri"))
                sanType = 6;
            else if (type.startsWith("dns"))
                sanType = 2;
            else if (type.startsWith("rid"))
                sanType = 8;
            else if (type.startsWith("ip"))
                sanType = 7;
            else if (type.startsWith("dirname"))
                throw new SnmpException(type + " not supported.");
            else if (type.startsWith("othername"))
                throw new SnmpException(type + " not supported.");
            else throw new SnmpException(type + " not supported.");
            // Context-specific tag 0x80|n, where n is the GeneralName choice: 1 rfc822Name, 2
            // dNSName, 6 URI, 7 iPAddress, 8 registeredID.
            san.setTag(sanType | 0x80);
            value.add(san);
        }

        return value;
    }

    public static String formatSubjectAltNames(byte[] altNames)
    {
        // Extension values from toExtensionVector still carry their OCTET STRING header (0x04), so
        // it is peeled off first. Raw GeneralNames bytes start with the SEQUENCE tag and skip this
        // step.
        if (altNames[0] == 0x04)
        {
            OctetHolder octets = new OctetHolder();
            octets.decode(altNames);
            altNames = octets.data;
        }

        GeneralNames list = new GeneralNames();
        list.decode(altNames);
        String str = "";
        for (int i = 0; i < list.count(); i++)
        {
            SanValue san = (SanValue)list.get(i);
            // Entries without a decoded name are skipped entirely, separator included.
            if (san.name == null)
                continue;
            if (str.length() > 0)
                str += ",";
            switch (san.nameType)
            {
                // Choice 0 prints the bare name without a prefix and 4 prints "dirname:". Choices
                // 3, 5 and any tag above 8 throw. The 1, 2, 6, 7 and 8 prefixes match what
                // parseSubjectAltNames accepts.
                case 0:
                    break;
                case 1:
                    str += "email:";
                    break;
                case 2:
                    str += "dns:";
                    break;
                case 4:
                    str += "dirname:";
                    break;
                case 6:
                    str += "uri:";
                    break;
                case 7:
                    str += "ip:";
                    break;
                case 8:
                    str += "rid:";
                    break;
                default:
                    throw new SnmpException("SubjectAltName type is not supported.");
            }
            str += san.name;
        }

        return str;
    }

    /**
     * Returns the bit length of the number in the byte array, rounded up to a multiple of
     * eight.
     * @param bytes Input array.
     * @return The rounded bit length.
     */
    public static int roundedBitLength(byte[] bytes)
    {
        // Reads the bytes as a signed big-endian integer and rounds its bit length up to whole
        // bytes. {0x01, 0x00} has bitLength 9 and gives 16, and a 2048-bit modulus with its 0x00
        // sign byte gives 2048.
        return ((new BigInteger(bytes).bitLength() + 7) / 8) * 8;
    }

    /**
     * Gets the key size (in bits) of the public key.
     * @param si SubjectPublicKeyInfo.
     * @return The key size in bits.
     */
    public static int getKeySize(SubjectPublicKeyInfo si)
    {
        // Size comes from the RSA modulus, the DSA public value y, or the raw point bytes held by
        // Asn1Wrapper for EC and EdDSA keys. Unknown key types report 0.
        int keySize;
        Asn1Element pubKey = si.publicKey;
        if (pubKey instanceof RsaPublicSeq)
            keySize = roundedBitLength(((RsaPublicSeq)pubKey).modulus.data);
        else if (pubKey instanceof DsaPublicValue)
            keySize = roundedBitLength(((DsaPublicValue)pubKey).data);
        else if (pubKey instanceof Asn1Wrapper)
            keySize = roundedBitLength(((Asn1Wrapper)pubKey).data);
        else keySize = 0;
        return keySize;
    }

    public static String getKeyAlgorithm(SubjectPublicKeyInfo pki)
    {
        // Returns the same "RSA", "DSA", "ECC" and "EdDSA" strings that createPkcs12 compares key
        // algorithms against; unknown OIDs give "".
        String oid = pki.algorithm.algorithm.oid;
        if (oid.equals("1.2.840.113549.1.1.1"))
            return "RSA";
        else if (oid.equals("1.2.840.10040.4.1"))
            return "DSA";
        else if (oid.equals("1.2.840.10045.2.1"))
            return "ECC";
        else if (oid.equals("1.3.101.112") || oid.equals("1.3.101.113"))
            return "EdDSA";
        return "";
    }

    public static PublicKey toPublicKey(SubjectPublicKeyInfo pki)
    {
        // Turns a decoded SubjectPublicKeyInfo into a JCA PublicKey, or into this library's EdDSA
        // key type, choosing the branch by the decoded public-key class. Every construction
        // failure becomes code 280.
        PublicKey key = null;
        Asn1Element pubKey = pki.publicKey;
        if (pubKey instanceof RsaPublicSeq)
        {
            try
            {
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                // Signum 1 reads the modulus and exponent as unsigned, so a missing sign byte
                // cannot turn them negative.
                BigInteger n = new BigInteger(1, ((RsaPublicSeq)pubKey).modulus.data);
                BigInteger e = new BigInteger(1, ((RsaPublicSeq)pubKey).publicExponent.data);
                RSAPublicKeySpec pk = new RSAPublicKeySpec(n, e);
                key = keyFactory.generatePublic(pk);
            }
            catch (Exception e)
            {
                throw new SnmpException(280, "Could not validate key data.");
            }
        }
        else if (pubKey instanceof DsaPublicValue)
        {
            try
            {
                DsaParamsHolder algParams = new DsaParamsHolder();
                // DSA domain parameters are re-decoded from the AlgorithmIdentifier's encoded
                // parameters.
                algParams.decode(pki.algorithm.parameters.encode());

                BigInteger y = new BigInteger(1, ((DsaPublicValue)pubKey).data);
                BigInteger p = new BigInteger(1, algParams.p.data);
                BigInteger q = new BigInteger(1, algParams.q.data);
                BigInteger g = new BigInteger(1, algParams.g.data);

                DSAPublicKeySpec dsaKey = new DSAPublicKeySpec(y, p, q, g);
                key = KeyFactory.getInstance("DSA").generatePublic(dsaKey);
            }
            catch (Exception e)
            {
                throw new SnmpException(280, "Could not validate key data.");
            }
        }
        else if (pubKey instanceof Asn1Wrapper)
        {
            try
            {
                String sOid = "";
                Asn1Element params = pki.algorithm.parameters;
                // EC keys name their curve in the parameters. Edwards keys have none, so the
                // algorithm OID itself is mapped to the .11591.15.1 or .2 form that curveFromOid
                // understands.
                if (params.present)
                    sOid = ((EcdhParams)params).oid;
                if (!params.present)
                {
                    String crvOid = ((EcdhParams)pki.algorithm.algorithm).oid;
                    if (crvOid.equals("1.3.101.112"))
                        sOid = "1.3.6.1.4.1.11591.15.1";
                    else if (crvOid.equals("1.3.101.113"))
                        sOid = "1.3.6.1.4.1.11591.15.2";
                }

                int curve = EcdhEngine.curveFromOid(sOid);
                // Curves other than 3 and 4 are decoded to an affine point and wrapped in
                // EcPublicKeyImpl with the curve's ECParameterSpec. Curves 3 and 4 become
                // EdPublicKeyParameters over the raw bytes.
                if (curve != 3 && curve != 4)
                {
                    ECParameterSpec curveInfo = EcHolder.getCurveSpec(curve);
                    ECPoint pubEC = EcHolder.decodePoint(pubKey.data, sOid);
                    key = new EcPublicKeyImpl(pubEC.getAffineX(), pubEC.getAffineY(), curveInfo, sOid);
                }
                else
                {
                    EdCurve ed = new EdCurve(curve);
                    key = new EdPublicKeyParameters(pubKey.data, ed);
                }
            }
            catch (Exception e)
            {
                throw new SnmpException(280, "Could not validate key data.");
            }
        }
        else throw new SnmpException(280, "Unrecognized public key format.");

        return key;
    }

    public static String publicKeyToPem(SubjectPublicKeyInfo pki)
    {
        // Encodes the whole SubjectPublicKeyInfo and picks the label by algorithm; an unknown
        // algorithm returns the raw DER as a string without PEM armour. parsePublicKey recognizes
        // these labels and reads the algorithm OID from the SubjectPublicKeyInfo layout.
        byte[] asn = pki.encode();
        String keyId = pki.algorithm.algorithm.oid;
        if (keyId.equals("1.2.840.113549.1.1.1"))
            asn = SnmpUtil.wrapPem(asn, "RSA PUBLIC KEY");
        else if (keyId.equals("1.2.840.10040.4.1"))
            asn = SnmpUtil.wrapPem(asn, "DSA PUBLIC KEY");
        else if (keyId.equals("1.2.840.10045.2.1") ||
                keyId.equals("1.3.101.112") ||
                keyId.equals("1.3.101.113"))
            asn = SnmpUtil.wrapPem(asn, "PUBLIC KEY");

        return SnmpUtil.bytesToString(asn);
    }

    public static ExtensionList parseExtensionRequest(AttributeCollection attributes)
    {
        // Collects extensions only from attributes of type 1.2.840.113549.1.9.14, the same type
        // formatAttributes skips; other attributes are ignored.
        ExtensionList extensions = new ExtensionList();

        for (int i = 0; i < attributes.count(); i++)
        {
            AttributeTypeHolder attr = (AttributeTypeHolder)attributes.get(i);

            if (attr.type.oid.equals("1.2.840.113549.1.9.14"))
            {
                // Only the first value of the attribute is read; it holds the encoded sequence of
                // extensions.
                Asn1Element val = attr.values.get(0);
                DerBuilder reader = new DerBuilder(val.data);
                int j = 0;
                // getElement throws once j passes the last extension, and that is how the loop
                // ends; an empty sequence gives no entries.
                while (true)
                {
                    DerBuilder entry;
                    try
                    {
                        entry = reader.getElement(j);
                    }
                    catch (Exception e)
                    {
                        break;
                    }

                    // Element 0 of each extension is taken as its OID and element 1 as its value.
                    // Every extension is recorded as non-critical.
                    String extId = entry.getOidAt(0);
                    DerBuilder values = entry.getElement(1);

                    ExtensionEntry extension = new ExtensionEntry();
                    extension.extnId.oid = extId;
                    extension.extnValue.data = values.bytes;
                    extension.critical.present = false;
                    extensions.add(extension);

                    j++;
                }
            }
        }

        return extensions;
    }

    public static String formatAttributes(String level, AttributeCollection attributes)
    {
        // Hex dump of the first value of each attribute, with an OID line at the given indent
        // before it. Extension requests are left to formatExtensions.
        String sRet = "";
        for (int i = 0; i < attributes.count(); i++)
        {
            AttributeTypeHolder attr = (AttributeTypeHolder)attributes.get(i);
            String attrID = attr.type.oid;
            if (attrID.equals("1.2.840.113549.1.9.14"))
                continue;
            sRet += level + attrID + ":\n";
            sRet += KeyUtil.formatBytes(
                    attr.values.get(0).data, level + "    ",
                    ":", false, 16, "\n");
        }

        return sRet;
    }

    public static Vector toExtensionVector(ExtensionList extensions)
    {
        Vector vector = new Vector();

        for (int i = 0; i < extensions.count(); i++)
        {
            ExtensionEntry extension = (ExtensionEntry)extensions.get(i);
            // extnValue.encode() keeps the OCTET STRING header, which formatSubjectAltNames
            // detects and strips. critical is true only when the field has a value whose first
            // byte is non-zero.
            vector.add(new ExtensionHolder(extension.extnId.oid, extension.extnValue.encode(),
                    extension.critical.hasValue() && extension.critical.data[0] != 0));
        }

        return vector;
    }

    public static String formatExtensions(String level, Vector extensions)
    {
        // No extensions gives an empty string, so the "Requested Extension" heading is left out.
        if (extensions.size() == 0)
            return "";

        String sRet = level + "Requested Extension:\n";
        String dataLevel = level + "    ";
        String ext2Level = level + "        ";

        for (int i = 0; i < extensions.size(); i++)
        {
            ExtensionHolder extension = (ExtensionHolder)extensions.elementAt(i);

            // Known extension OIDs get a readable heading and others print their OID. Each heading
            // is followed by a hex dump of the value, indented two levels deeper.
            if (extension.getOid().equals("2.5.29.14"))
                sRet += dataLevel + "X509v3 Subject Key Identifier:\n";
            else if (extension.getOid().equals("2.5.29.15"))
                sRet += dataLevel + "X509v3 Key Usage:\n";
            else if (extension.getOid().equals("2.5.29.17"))
            {
                // Subject Alternative Name is printed as text instead of hex, so continue skips
                // the hex dump below.
                sRet += dataLevel + "X509 Subject Alternative Name:\n";
                sRet += ext2Level + KeyUtil.formatSubjectAltNames(
                        extension.getValue()) + "\n";
                continue;
            }
            else if (extension.getOid().equals("2.5.29.19"))
                sRet += dataLevel + "X509v3 Basic Constraints:\n";
            else if (extension.getOid().equals("2.5.29.31"))
                sRet += dataLevel + "X509v3 CRL Distribution Points:\n";
            else if (extension.getOid().equals("2.5.29.32"))
                sRet += dataLevel + "X509v3 Certificate Policies:\n";
            else if (extension.getOid().equals("2.5.29.35"))
                sRet += dataLevel + "X509v3 Authority Key Identifier:\n";
            else if (extension.getOid().equals("2.5.29.37"))
                sRet += dataLevel + "X509v3 Extended Key Usage:\n";
            else sRet += dataLevel + extension.getOid() + ":\n";

            sRet += KeyUtil.formatBytes(
                    extension.getValue(), ext2Level,
                    ":", false, 16, "\n");
        }

        return sRet;
    }

    public static byte[] readFileBytes(String sFile)
    {
        // if the file does not exist, return an empty array.
        File file = new File(sFile);

        // A missing file is not an error here: EMPTY_BYTES comes back, unlike readFileStrict,
        // which throws code 303.
        if (!file.exists())
            return CryptoConstants.EMPTY_BYTES;

        // read the file contents into a buffer.
        ByteArrayBuffer stream = new ByteArrayBuffer();
        // Reads in 64 KiB chunks appended to a growable buffer, so the file size need not be known
        // up front.
        byte[] temp = new byte[65536];
        int size;
        FileInputStream fh = null;

        try
        {
            fh = new FileInputStream(file);

            while ((size = fh.read(temp)) > 0)
                stream.appendRange(temp, 0, size);

            fh.close();
        }
        catch (Exception e)
        {
            // Any open or read error becomes code 305, naming only the file's base name.
            throw new SnmpException(305,
                    "Could not read file (" + file.getName() + ").");
        }
        finally
        {
            if (fh != null)
            {
                try { fh.close(); } catch (Exception ignored) {}
            }
        }

        return stream.toByteArray();
    }

    public static Certificate2 parseCsr(String csrData, String[] info)
    {
        byte[] bytes = null;

        File csrFile = new File(csrData);
        // csrData is first tried as a path. If such a file exists its contents replace the
        // argument; otherwise the string itself is treated as CSR text or raw bytes.
        if (csrFile.exists())
        {
            try { csrData = SnmpUtil.toText(KeyUtil.readFileBytes(csrData)); }
            catch (Exception e1)
            {
                throw new SnmpException(303, "Failed to open CSR file.(error: " + SnmpException.messageOf(e1) + ")");
            }
        }

        String BEGIN_NEW_CERT_REQ = "-----BEGIN NEW CERTIFICATE REQUEST-----";
        String END_NEW_CERT_REQ = "-----END NEW CERTIFICATE REQUEST-----";
        String BEGIN_CERT_REQ = "-----BEGIN CERTIFICATE REQUEST-----";
        String END_CERT_REQ = "-----END CERTIFICATE REQUEST-----";
        String csrB64 = null;

        // Both PEM label forms are accepted. The Base64 between the markers is trimmed and
        // stripped of CR and LF before decoding.
        if (csrData.contains(BEGIN_NEW_CERT_REQ))
        {
            int nStart = csrData.indexOf(BEGIN_NEW_CERT_REQ) + BEGIN_NEW_CERT_REQ.length();
            int nEnd = csrData.indexOf(END_NEW_CERT_REQ);
            // An END marker that is missing (indexOf -1) or comes before the BEGIN text is
            // reported instead of letting substring throw.
            if (nEnd < nStart)
                throw new SnmpException(0, "Cannot find \"" + END_NEW_CERT_REQ + "\" in the CSR string.");
            csrB64 = csrData.substring(nStart, nEnd);
            csrB64 = csrB64.trim().replace("\r", "").replace("\n", "");
            bytes = SnmpUtil.base64Decode(csrB64);
        }
        else if (csrData.contains(BEGIN_CERT_REQ))
        {
            int nStart = csrData.indexOf(BEGIN_CERT_REQ) + BEGIN_CERT_REQ.length();
            int nEnd = csrData.indexOf(END_CERT_REQ);
            if (nEnd < nStart)
                throw new SnmpException(0, "Cannot find \"" + END_CERT_REQ + "\" in the CSR string.");
            csrB64 = csrData.substring(nStart, nEnd);
            csrB64 = csrB64.trim().replace("\r", "").replace("\n", "");
            bytes = SnmpUtil.base64Decode(csrB64);
        }
        else bytes = SnmpUtil.toBytes(csrData);

        // Input without either marker was turned straight into bytes by SnmpUtil.toBytes and is
        // decoded as DER.
        CsrParser csr = new CsrParser();

        try { csr.decode(bytes); }
        catch (Exception e1)
        {
            throw new SnmpException(0, "Failed to parse CSR ASN.1 data.(error: " + SnmpException.messageOf(e1) + ")");
        }

        // verify the CSR signature.
        try
        {
            // Extracts the signed portion. getElementBytes(0) starts at the first element of the
            // outer SEQUENCE, the request info; skipping one element and cutting at getOffset
            // keeps exactly that element's bytes, which is what the signature covers.
            byte[] b = (new DerBuilder(bytes)).getElementBytes(0);

            DerBuilder dec = new DerBuilder(b);
            dec.skip(1);
            b = SnmpUtil.subArray(b, 0, dec.getOffset());

            // Only RSA and DSA request keys can be verified, because parsePublicKeyParams rejects
            // all others. hashNameForSig likewise knows only its listed RSA and DSA signature
            // OIDs.
            boolean isValid = CryptoProvider.verify(KeyUtil.parsePublicKeyParams(csr.requestInfo.subjectPublicKeyInfo),
                    CryptoProvider.decodeSignature(csr.signature.data), b,
                    KeyUtil.hashNameForSig(csr.signatureAlgorithm.algorithm.oid));
            // A false result is turned into an exception, so the catch below reports it with the
            // same code-0 message style as other verification errors.
            if (!isValid)
                throw new Exception("Verify Failed.");
        }
        catch (Exception e1)
        {
            throw new SnmpException(0, "Failed to verify CSR signature." +
                    "(error: " + SnmpException.messageOf(e1) + ")");
        }

        // The returned Certificate2 is built from the request's public key in PEM form and flagged
        // as a request. Subject, version, signature algorithm and extensions are then copied into
        // its info.
        Certificate2 certificate = new Certificate2(
                SnmpUtil.toBytes(KeyUtil.publicKeyToPem(csr.requestInfo.subjectPublicKeyInfo)));
        certificate.getInfo().setRequest(true);
        certificate.getInfo().setVersion("" + csr.requestInfo.version.value);
        certificate.getInfo().setSignatureAlgorithm(KeyUtil.signatureAlgorithmName(csr.signatureAlgorithm.algorithm.oid));

        certificate.getInfo().setSubject(KeyUtil.formatDistinguishedName(csr.requestInfo.subject.name));
        // The hex subject uses "#hex" values for attributes without a known short name.
        certificate.getInfo().setSubjectHex(KeyUtil.formatDistinguishedName(csr.requestInfo.subject.name, true));

        Vector extensions = KeyUtil.toExtensionVector(
                KeyUtil.parseExtensionRequest(csr.requestInfo.attributes));
        certificate.getInfo().setExtensions(extensions);

        // info is an optional out-parameter: given a non-empty array, info[0] receives a text dump
        // of the request.
        if (info != null && info.length > 0)
        {
            info[0] = "Certificate Request:\n"
                    + "    Data:\n"
                    + "        Version: {0} (0x{1})\n"
                    + "        Subject: {2}\n"
                    + "        Subject Public Key Info:\n"
                    + "            Public Key Algorithm: {3}\n"
                    + "                Public-Key: ({4} bit)\n"
                    + KeyUtil.formatPublicKey(csr.requestInfo.subjectPublicKeyInfo, "                ", 16, "\n")
                    + "        Attributes:\n"
                    + KeyUtil.formatExtensions("        ", extensions)
                    + KeyUtil.formatAttributes("        ", csr.requestInfo.attributes)
                    + "    Signature Algorithm: {5}\n"
                    + KeyUtil.formatBytes(csr.signature.data, "         ", ":", false, 16, "\n");

            // Placeholders are filled by plain String.replace after the template is built, using
            // the certificate values set just above.
            info[0] = info[0].replace("{0}", certificate.getVersion());
            info[0] = info[0].replace("{1}", SnmpUtil.toHexString(csr.requestInfo.version.value));
            info[0] = info[0].replace("{2}", certificate.getSubject());
            info[0] = info[0].replace("{3}", certificate.getPublicKeyAlgorithm() + " ("
                    + csr.requestInfo.subjectPublicKeyInfo.algorithm.algorithm.oid + ")");
            info[0] = info[0].replace("{4}", certificate.getKeyLength() + "");
            info[0] = info[0].replace("{5}", certificate.getSignatureAlgorithm() + " ("
                    + csr.signatureAlgorithm.algorithm.oid + ")");
        }

        return certificate;
    }

    public static String formatBytes(byte[] bytes, String sLevel, String sDelimiter,
                                     boolean bUppercase, int nBytesPerLine, String sNewLine)
    {
        StringBuilder sBuffer = new StringBuilder();

        // some lookup tables to convert bytes to hex.
        char[] lo;

        // The lookup table picks the hex case; each byte becomes two characters from its high and
        // low nibble.
        if (bUppercase)
            lo = new char[]{
                    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                    'A', 'B', 'C', 'D', 'E', 'F'
            };
        else lo = new char[]{
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f'
        };

        // Example: bytes {0x0a, 0xff, 0x10}, 2 per line, level "  ", delimiter ":" and "\n"
        // produce "  0a:ff:\n  10:\n". The delimiter follows every byte including the last, and a
        // final sNewLine is added, so empty input gives just sNewLine.
        for (int i=0; i<bytes.length; i++)
        {
            if (i%nBytesPerLine == 0)
                sBuffer.append(sLevel);

            // Masking with 0xF0 before shifting removes the sign extension of negative Java bytes.
            sBuffer.append(lo[(bytes[i]&0xF0)>>4]);
            sBuffer.append(lo[bytes[i]&0x0F]);
            sBuffer.append(sDelimiter);

            // Line breaks go only between full lines and never after the last byte; the trailing
            // newline is appended once below.
            if ((i+1)%nBytesPerLine == 0 && i+1 < bytes.length)
                sBuffer.append(sNewLine);
        }

        sBuffer.append(sNewLine);
        return sBuffer.toString();
    }

    public static String formatPublicKey(SubjectPublicKeyInfo pubKeyInfo, String sLevel,
                                         int nBytesPerLine, String sNewLine)
    {
        StringBuilder sBuffer = new StringBuilder();

        Asn1Element pubKey = pubKeyInfo.publicKey;
        // RSA keys print the modulus as hex and the exponent in decimal followed by its
        // SnmpUtil.toHexString form.
        if (pubKey instanceof RsaPublicSeq)
        {
            try
            {
                sBuffer.append(sLevel + "Modulus:\n");
                sBuffer.append(KeyUtil.formatBytes(
                        ((RsaPublicSeq)pubKey).modulus.data,
                        sLevel + "    ", ":", false, nBytesPerLine, sNewLine));
                sBuffer.append(sLevel + "Exponent: ");
                BigInteger e = new BigInteger(1, ((RsaPublicSeq)pubKey).publicExponent.data);
                sBuffer.append(e.intValue() + " (0x");
                sBuffer.append(SnmpUtil.toHexString(e.intValue()));
                sBuffer.append(")\n");
            }
            catch (Exception e)
            {
                // A failure is written into the text as an error marker instead of propagating, so
                // a damaged key still yields a report.
                sBuffer.append(sLevel + "Error!!!");
            }
        }
        else if (pubKey instanceof DsaPublicValue)
        {
            try
            {
                DsaParamsHolder algParams = new DsaParamsHolder();
                // DSA parameters are decoded from the algorithm identifier so P, Q and G can be
                // printed after the public value.
                algParams.decode(pubKeyInfo.algorithm.parameters.encode());

                sBuffer.append(sLevel + "pub:\n");
                sBuffer.append(KeyUtil.formatBytes(
                        ((DsaPublicValue)pubKey).data,
                        sLevel + "    ", ":", false, nBytesPerLine, sNewLine));

                sBuffer.append(sLevel + "P:\n");
                sBuffer.append(KeyUtil.formatBytes(algParams.p.data,
                        sLevel + "    ", ":", false, nBytesPerLine, sNewLine));

                sBuffer.append(sLevel + "Q:\n");
                sBuffer.append(KeyUtil.formatBytes(algParams.q.data,
                        sLevel + "    ", ":", false, nBytesPerLine, sNewLine));

                sBuffer.append(sLevel + "G:\n");
                sBuffer.append(KeyUtil.formatBytes(algParams.g.data,
                        sLevel + "    ", ":", false, nBytesPerLine, sNewLine));
            }
            catch (Exception e)
            {
                sBuffer.append(sLevel + "Error!!!");
            }
        }
        else
        {
            // Other key types, such as EC and EdDSA, print their raw public data.
            sBuffer.append(sLevel + "Data:\n");
            sBuffer.append(KeyUtil.formatBytes(pubKey.data,
                    sLevel + "    ", ":", false, 16, "\n"));
        }

        return sBuffer.toString();
    }

    public static Object parsePublicKeyParams(SubjectPublicKeyInfo si)
    {
        // Converts a SubjectPublicKeyInfo into RsaKeyParameters or DsaKeyParameters for
        // CryptoProvider.verify. EC, EdDSA and all other keys throw code 0.
        Asn1Element pubKey = si.publicKey;
        if (pubKey instanceof RsaPublicSeq)
        {
            try
            {
                RsaKeyParameters rsaKeyParams = new RsaKeyParameters();
                rsaKeyParams.modulus = ((RsaPublicSeq)pubKey).modulus.data;
                rsaKeyParams.publicExponent = ((RsaPublicSeq)pubKey).publicExponent.data;
                return rsaKeyParams;
            }
            catch (Exception ignored)
            {
                throw new SnmpException(0, "Failed to parse RSA public key.");
            }
        }
        if (pubKey instanceof DsaPublicValue)
        {
            try
            {
                DsaParamsHolder algParams = new DsaParamsHolder();
                algParams.decode(si.algorithm.parameters.encode());

                DsaKeyParameters dsaKeyParams = new DsaKeyParameters();
                dsaKeyParams.y = ((DsaPublicValue)pubKey).data;
                dsaKeyParams.p = algParams.p.data;
                dsaKeyParams.q = algParams.q.data;
                dsaKeyParams.g = algParams.g.data;
                return dsaKeyParams;
            }
            catch (Exception e)
            {
                throw new SnmpException(0, "Failed to parse DSA public key.");
            }
        }

        throw new SnmpException(0, "Failed to parse public key.");
    }

    public static String hashNameForSig(String sigOid)
    {
        // Unlike hashNameForOid, this covers DSA signature OIDs but not MD2, MD5 or SHA-224.
        // Unknown OIDs throw code 0.
        if (sigOid.equals("1.2.840.10040.4.3"))
            return "SHA1";
        else if (sigOid.equals("2.16.840.1.101.3.4.3.2"))
            return "SHA256";
        else if (sigOid.equals("1.2.840.113549.1.1.5"))
            return "SHA1";
        else if (sigOid.equals("1.2.840.113549.1.1.11"))
            return "SHA256";
        else if (sigOid.equals("1.2.840.113549.1.1.12"))
            return "SHA384";
        else if (sigOid.equals("1.2.840.113549.1.1.13"))
            return "SHA512";
        else throw new SnmpException(0, "Unknown signature Hash algorithm: " + sigOid + ".");
    }

    public static byte[] encryptPkcs5Key(String sPassword, byte[] buffer)
    {
        // Builds an EncryptedPrivateKeyInfo: SEQUENCE { AlgorithmIdentifier PBES2 { PBKDF2 { salt,
        // 2048 }, DES-EDE3-CBC { iv } }, OCTET STRING ciphertext }. The PBKDF2 parameters omit the
        // PRF, whose default is HMAC-SHA1, matching the "hmacsha1" passed to encryptData.
        int iter = 2048;
        String PBES2_OID = "1.2.840.113549.1.5.13";
        String PBKDF2_OID = "1.2.840.113549.1.5.12";
        String CIPHER_OID = "1.2.840.113549.3.7";

        // A fresh random salt and IV on every call; both are written into the structure so the key
        // can be decrypted later.
        byte[] salt = CryptoProvider.randomBytes(8);
        byte[] iv = CryptoProvider.randomBytes(8);

        // kdf params
        DerBuilder params = new DerBuilder();
        params.writeOctetString(salt);
        params.writeInteger(iter);
        params.makeSequence();

        // kdf AI
        DerBuilder kdfAi = new DerBuilder();
        kdfAi.writeOid(PBKDF2_OID);
        kdfAi.writeChild(params);
        kdfAi.makeSequence();

        // PBES2 params
        DerBuilder cipherParams = new DerBuilder();
        cipherParams.writeChild(kdfAi);

        // cipher AI
        DerBuilder cipherAi = new DerBuilder();
        cipherAi.writeOid(CIPHER_OID);
        cipherAi.writeOctetString(iv);
        cipherAi.makeSequence();
        cipherParams.writeChild(cipherAi);
        cipherParams.makeSequence();

        // encryption algorithm
        DerBuilder cipherAlgorithms = new DerBuilder();
        cipherAlgorithms.writeOid(PBES2_OID);
        cipherAlgorithms.writeChild(cipherParams);
        cipherAlgorithms.makeSequence();

        DerBuilder wrapper = new DerBuilder();
        wrapper.writeChild(cipherAlgorithms);
        // encryptData takes its iv parameter as the KDF salt and its salt parameter as the cipher
        // IV, so salt and iv are passed in this crossed order to match the parameters recorded
        // above.
        wrapper.writeOctetString(encryptData(buffer, sPassword,
                "DES-EDE3-CBC", salt, "hmacsha1", iter, iv));
        wrapper.makeSequence();

        return wrapper.toByteArray();
    }

    public static String encodePrivateKey(String pemData, String password)
    {
        byte[] bytes = null;
        // Any "RSA" anywhere in the text selects the RSA path; everything else is treated as a DSA
        // private key.
        if (pemData.contains("RSA"))
        {
            // Only the RSA PRIVATE KEY block is unwrapped, and the parser is given an empty
            // password.
            bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(pemData), "RSA PRIVATE KEY");

            // unwrap the private key.
            PrivateKeyParser key = new PrivateKeyParser(bytes, "");

            RsaKeyParameters keyParameters = new RsaKeyParameters();
            // Parsed BigIntegers are turned back into signed byte arrays, sign byte included, for
            // toPemRsa.
            keyParameters.publicExponent = key.publicExponent == null ? null : key.publicExponent.toByteArray();
            keyParameters.modulus = key.modulus == null ? null : key.modulus.toByteArray();
            keyParameters.privateExponent = key.privateExponent == null ? null : key.privateExponent.toByteArray();
            keyParameters.exponentP = key.exponentP == null ? null : key.exponentP.toByteArray();
            keyParameters.exponentQ = key.exponentQ == null ? null : key.exponentQ.toByteArray();
            keyParameters.primeP = key.primeP == null ? null : key.primeP.toByteArray();
            keyParameters.primeQ = key.primeQ == null ? null : key.primeQ.toByteArray();
            keyParameters.coefficient = key.coefficient == null ? null : key.coefficient.toByteArray();

            // Without a password the key is re-emitted as plain PKCS#1 PEM.
            if (SnmpUtil.isNullOrEmpty(password))
                return KeyUtil.toPemRsa(keyParameters);

            // With a password, the fresh PEM is unwrapped again to DER and passed to encryptPem,
            // giving DES-EDE3-CBC output with Proc-Type and DEK-Info headers.
            byte[] result = SnmpUtil.unwrapPem(SnmpUtil.toBytes(KeyUtil.toPemRsa(keyParameters)), "RSA PRIVATE KEY");
            result = KeyUtil.encryptPem(result, "RSA PRIVATE KEY", password);
            return SnmpUtil.toText(result);
        }

        // The DSA path mirrors RSA, using the DSA PRIVATE KEY label and DsaPrivateParser.
        bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(pemData), "DSA PRIVATE KEY");

        // unwrap the private key.
        DsaPrivateParser key = new DsaPrivateParser(bytes, "");

        DsaKeyParameters keyParameters = new DsaKeyParameters();
        keyParameters.p = key.p == null ? null : key.p.toByteArray();
        keyParameters.q = key.q == null ? null : key.q.toByteArray();
        keyParameters.g = key.g == null ? null : key.g.toByteArray();
        keyParameters.x = key.x == null ? null : key.x.toByteArray();
        keyParameters.y = key.y == null ? null : key.y.toByteArray();

        if (SnmpUtil.isNullOrEmpty(password))
            return KeyUtil.toPemDsa(keyParameters);

        byte[] result = SnmpUtil.unwrapPem(SnmpUtil.toBytes(KeyUtil.toPemDsa(keyParameters)), "DSA PRIVATE KEY");
        result = KeyUtil.encryptPem(result, "DSA PRIVATE KEY", password);
        return SnmpUtil.toText(result);
    }

    public static String encodePkcs8PrivateKey(String pem, String password)
    {
        byte[] bytes = null;

        // Specific labels are tested before the bare "PRIVATE KEY", which is a substring of all of
        // them. The DER inside is passed on unchanged, whichever label it came from.
        if (pem.contains("RSA PRIVATE KEY"))
            bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(pem), "RSA PRIVATE KEY");
        else if (pem.contains("DSA PRIVATE KEY"))
            bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(pem), "DSA PRIVATE KEY");
        else if (pem.contains("EC PRIVATE KEY"))
            bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(pem), "EC PRIVATE KEY");
        else bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(pem), "PRIVATE KEY");

        if (SnmpUtil.isNullOrEmpty(password))
        {
            // Unencrypted output relabels the DER as PRIVATE KEY.
            byte[] result = SnmpUtil.wrapPem(bytes, "PRIVATE KEY");
            return SnmpUtil.toText(result);
        }

        // Encrypted output is the PBES2 EncryptedPrivateKeyInfo from encryptPkcs5Key under the
        // ENCRYPTED PRIVATE KEY label.
        byte[] result = KeyUtil.encryptPkcs5Key(password, bytes);
        result = SnmpUtil.wrapPem(result, "ENCRYPTED PRIVATE KEY");
        return SnmpUtil.toText(result);
    }

    public static KeyParser parsePrivateKey(String pemData)
    {
        KeyParser keyParser = null;
        // Keys are parsed with an empty password.
        String password = "";

        byte[] bytes;
        // Label order matters because "PRIVATE KEY" is contained in every specific label.
        if (pemData.contains("RSA PRIVATE KEY"))
            bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(pemData), "RSA PRIVATE KEY");
        else if (pemData.contains("DSA PRIVATE KEY"))
            bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(pemData), "DSA PRIVATE KEY");
        else if (pemData.contains("EC PRIVATE KEY"))
            bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(pemData), "EC PRIVATE KEY");
        else bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(pemData), "PRIVATE KEY");

        // unwrap the private key.
        String oid = KeyUtil.getAlgorithmOid(bytes);

        // The parser class is chosen from the algorithm OID inside the DER, not from the label.
        // getAlgorithmOid returns "" when the bytes do not follow the PrivateKeyInfo layout, which
        // ends in the unsupported-algorithm exception.
        if (oid.equals("1.2.840.113549.1.1.1"))
            keyParser = new PrivateKeyParser(bytes, password);
        else if (oid.equals("1.2.840.10040.4.1"))
            keyParser = new DsaPrivateParser(bytes, password);
        else if (oid.equals("1.2.840.10045.2.1"))
            keyParser = new EcPrivateParser(bytes, password);
        else if (oid.equals("1.3.101.112") || oid.equals("1.3.101.113"))
            keyParser = new EdPrivateParser(bytes, password);
        else throw new SnmpException("Unsupported private key algorithm: " + oid);

        return keyParser;
    }

    public static KeyParser parsePublicKey(String pemData)
    {
        KeyParser keyParser = null;
        byte[] bytes = null;
        String password = "";

        // Specific labels are tested first, since "PUBLIC" appears in all of them; text without
        // "PUBLIC" is rejected with code 271.
        if (pemData.contains("RSA PUBLIC"))
            bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(pemData), "RSA PUBLIC KEY");
        else if (pemData.contains("DSA PUBLIC"))
            bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(pemData), "DSA PUBLIC KEY");
        else if (pemData.contains("EC PUBLIC"))
            bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(pemData), "EC PUBLIC KEY");
        else if (pemData.contains("PUBLIC"))
            bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(pemData), "PUBLIC KEY");
        else throw new SnmpException(271, "The key format is unknown");

        // unwrap the public key.
        String oid = KeyUtil.getPublicAlgorithmOid(bytes);

        // Only RSA, DSA and EC public keys have parsers here; EdDSA OIDs reach the
        // unknown-algorithm exception.
        if (oid.equals("1.2.840.113549.1.1.1"))
            keyParser = new RsaPublicParser(bytes, password);
        else if (oid.equals("1.2.840.10040.4.1"))
            keyParser = new DsaPublicParser(bytes, password);
        else if (oid.equals("1.2.840.10045.2.1"))
            keyParser = new EcPublicParser(bytes, password);
        else throw new SnmpException(271,
                    "Cannot open certificate store: unknown algorithm OID: " + oid);

        return keyParser;
    }

    public static KeyParser loadKey(JwkHolder jwk, String password)
    {
        KeyParser keyParser = null;

        // JWK byte fields are big-endian unsigned, so each is read with signum 1. Missing or empty
        // fields leave the BigInteger null.
        if (jwk.keyType == 1)
        {
            RsaHolder rsa = new RsaHolder();

            if (jwk.rsa.modulus != null && jwk.rsa.modulus.length > 0)
                rsa.modulus = new BigInteger(1, jwk.rsa.modulus);

            if (jwk.rsa.publicExponent != null && jwk.rsa.publicExponent.length > 0)
                rsa.publicExponent = new BigInteger(1, jwk.rsa.publicExponent);

            if (jwk.rsa.privateExponent != null && jwk.rsa.privateExponent.length > 0)
                rsa.privateExponent = new BigInteger(1, jwk.rsa.privateExponent);

            if (jwk.rsa.primeP != null && jwk.rsa.primeP.length > 0)
                rsa.primeP = new BigInteger(1, jwk.rsa.primeP);

            if (jwk.rsa.primeQ != null && jwk.rsa.primeQ.length > 0)
                rsa.primeQ = new BigInteger(1, jwk.rsa.primeQ);

            if (jwk.rsa.exponentP != null && jwk.rsa.exponentP.length > 0)
                rsa.exponentP = new BigInteger(1, jwk.rsa.exponentP);

            if (jwk.rsa.exponentQ != null && jwk.rsa.exponentQ.length > 0)
                rsa.exponentQ = new BigInteger(1, jwk.rsa.exponentQ);

            if (jwk.rsa.coefficient != null && jwk.rsa.coefficient.length > 0)
                rsa.coefficient = new BigInteger(1, jwk.rsa.coefficient);

            rsa.setPassword(password);
            keyParser = rsa;
        }
        else if (jwk.keyType == 3)
        {
            EcHolder ec = new EcHolder();

            // The coordinates and the curve are set only when both x and y are present; a holder
            // with only d keeps EcHolder's default curve.
            if (jwk.ec.x != null && jwk.ec.y != null && jwk.ec.x.length > 0 && jwk.ec.y.length > 0)
            {
                ec.x = new BigInteger(1, jwk.ec.x);
                ec.y = new BigInteger(1, jwk.ec.y);
                ec.curve = jwk.ec.curve;
            }

            if (jwk.ec.privateKey != null && jwk.ec.privateKey.length > 0)
                ec.privateKey = new BigInteger(1, jwk.ec.privateKey);
            ec.setPassword(password);
            keyParser = ec;
        }
        else if (jwk.keyType == 4)
        {
            // EdKeyParams takes the raw public and private bytes directly, with no BigInteger
            // conversion.
            EdKeyParams ed = new EdKeyParams(jwk.ed.curve, jwk.ed.edPublicKey, jwk.ed.edPrivateKey, "", password);
            keyParser = ed;
        }
        else if (jwk.keyType == 2)
        {
            DsaHolder dsa = new DsaHolder();

            if (jwk.dsa.p != null && jwk.dsa.p.length > 0)
                dsa.p = new BigInteger(1, jwk.dsa.p);
            if (jwk.dsa.q != null && jwk.dsa.q.length > 0)
                dsa.q = new BigInteger(1, jwk.dsa.q);
            if (jwk.dsa.g != null && jwk.dsa.g.length > 0)
                dsa.g = new BigInteger(1, jwk.dsa.g);
            if (jwk.dsa.y != null && jwk.dsa.y.length > 0)
                dsa.y = new BigInteger(1, jwk.dsa.y);
            if (jwk.dsa.x != null && jwk.dsa.x.length > 0)
                dsa.x = new BigInteger(1, jwk.dsa.x);

            dsa.setPassword(password);
            keyParser = dsa;
        }

        // Returns null for key types other than 1–4.
        return keyParser;
    }

    public static byte[] encodePpk(JwkHolder jwk, String password, String comment)
    {
        String privateLines = "";
        String comm = comment;
        String publicLines = "";
        // Only two encryption values are produced, aes256-cbc with a password and none without;
        // decodePpk accepts the same two.
        String encryption = (password.length() > 0) ? "aes256-cbc" : "none";

        BlobWriter ppk = new BlobWriter();
        BlobWriter pub = new BlobWriter();

        String sDatePattern = "yyyyMMdd";
        DateUtils dateUtils = new DateUtils();

        String algorithm;
        int keyType = jwk.keyType;
        // The public blob uses SSH wire encoding: the algorithm name, then e and n for RSA. The
        // private blob holds d, p, q and iqmp, the four decodePpk reads back; dP and dQ are not
        // stored. A blank comment defaults to "rsa-key-" plus today's date.
        if (keyType == 1) // rsa
        {
            algorithm = "ssh-rsa";
            if (comm.length() == 0)
                comm = "rsa-key-" + dateUtils.formatNow(sDatePattern);

            pub.writeString("ssh-rsa");
            pub.writeBlob(jwk.rsa.publicExponent);
            pub.writeBlob(jwk.rsa.modulus);

            ppk.writeBlob(jwk.rsa.privateExponent);
            ppk.writeBlob(jwk.rsa.primeP);
            ppk.writeBlob(jwk.rsa.primeQ);
            ppk.writeBlob(jwk.rsa.coefficient);
        }
        else if (keyType == 2) // dsa
        {
            algorithm = "ssh-dss";
            if (comm.length() == 0)
                comm = "dsa-key-" + dateUtils.formatNow(sDatePattern);

            // The DSA public blob holds p, q, g and y; the private blob holds only x.
            pub.writeString("ssh-dss");
            pub.writeBlob(jwk.dsa.p);
            pub.writeBlob(jwk.dsa.q);
            pub.writeBlob(jwk.dsa.g);
            pub.writeBlob(jwk.dsa.y);

            ppk.writeBlob(jwk.dsa.x);
        }
        else if (keyType == 3) // ecdsa
        {
            if (comm.length() == 0)
                comm = "ecdsa-key-" + dateUtils.formatNow(sDatePattern);

            int curve = jwk.ec.curve;

            // EC blobs add the SSH curve identifier after the algorithm name, then the encoded
            // point; the private blob holds the scalar.
            if (curve == 0)
            {
                algorithm = "ecdsa-sha2-nistp256";
                pub.writeString("ecdsa-sha2-nistp256");
                pub.writeString("nistp256");
            }
            else if (curve == 1)
            {
                algorithm = "ecdsa-sha2-nistp384";
                pub.writeString("ecdsa-sha2-nistp384");
                pub.writeString("nistp384");
            }
            else if (curve == 2)
            {
                algorithm = "ecdsa-sha2-nistp521";
                pub.writeString("ecdsa-sha2-nistp521");
                pub.writeString("nistp521");
            }
            else throw new SnmpException(283, "Unsupported curve.");

            pub.writeBlob(EcHolder.encodePoint(
                    jwk.ec.x, jwk.ec.y, curve));
            ppk.writeBlob(jwk.ec.privateKey);
        }
        else if (keyType == 4) // ed25519/ed448
        {
            // The EdDSA public blob holds the raw public key. The private key is written by hand
            // as a 4-byte length plus raw bytes, which decodePpk reads back with readBlob.
            byte[] key = jwk.ed.edPublicKey;

            String alg = jwk.ed.curve == 3 ? "ssh-ed25519" : "ssh-ed448";
            algorithm = alg;
            if (comm.length() == 0)
                comm = (jwk.ed.curve == 3 ? "ed25519-key-" : "ed448-key-") + dateUtils.formatNow(sDatePattern);

            pub.writeString(alg);
            pub.writeBlob(key);

            key = jwk.ed.edPrivateKey;
            ppk.writeInt(key.length);
            ppk.writeRaw(key);
        }
        else throw new SnmpException("Unsupported key algorithm.");

        // Padding is added only when encrypting, because AES-CBC needs whole 16-byte blocks;
        // unencrypted blobs keep their natural length.
        if (password.length() > 0)
        {
            // pad the private blob to the cipher block size.
            int nRem = (ppk.length() + 16 - 1) / 16 * 16 - ppk.length();
            // nRem is the distance to the next multiple of 16: a 37-byte blob rounds to 48, so 11
            // bytes are added. They come from the blob's SHA-1, whose 20 bytes cover the 15 at
            // most needed.
            if (nRem > 0)
            {
                try
                {
                    ppk.writeRange(HashEngine.computeHash("SHA1", ppk.toByteArray()), 0, nRem);
                }
                catch (TlsException ew1) { throw new SnmpException(283, SnmpException.messageOf(ew1)); }
            }
        }

        // Create the MAC.
        String mac = computePpkMac(algorithm, encryption, comm, pub.toByteArray(), ppk.toByteArray(), password);

        // The MAC above is computed over the padded plaintext before encryption, so decodePpk
        // checks it after decrypting.
        TokenReader encryptedPpk = new TokenReader();
        if (password.length() > 0)
        {
            try
            {
                byte[] key = new byte[32];
                byte[] iv = new byte[16];
                byte[] arPlain = ppk.toByteArray();

                if (SnmpUtil.equalsIgnoreCase(encryption, "aes256-cbc"))
                {
                    CipherEngine cipher = CryptoProvider.createCipher("aes");

                    // The key is SHA-1(int 0 || password) followed by the first 12 bytes of
                    // SHA-1(int 1 || password), the construction decryptPkcs8 reverses; the IV
                    // stays all zeros.
                    BlobWriter hashData = new BlobWriter();
                    hashData.writeInt(0);
                    hashData.writeRaw(SnmpUtil.stringToBytes(password));
                    byte[] k1 = HashEngine.computeHash("SHA1", hashData.toByteArray());
                    hashData.clear();
                    hashData.writeInt(1);
                    hashData.writeRaw(SnmpUtil.stringToBytes(password));
                    byte[] k2 = HashEngine.computeHash("SHA1", hashData.toByteArray());
                    System.arraycopy(k1, 0, key, 0, 20);
                    System.arraycopy(k2, 0, key, 20, 12);

                    Arrays.fill(iv, (byte)0);

                    CryptoProvider.setMode(cipher, 1);
                    CryptoProvider.setPadding(cipher, 1);
                    CipherOutput cipherOutput = cipher.createEncryptor(key, iv);
                    // Cipher failures become code 283, while hashing failures caught by the outer
                    // try become code 271.
                    try { encryptedPpk.appendBytes(cipherOutput.transformFinal(arPlain, 0, arPlain.length)); }
                    catch (Exception e2) { throw new SnmpException(283, SnmpException.messageOf(e2)); }
                }
            }
            catch (TlsException ew1) {
                throw new SnmpException(271,
                        "Failed to encode PPK private key: " + SnmpException.messageOf(ew1));
            }
        }
        else encryptedPpk.appendBytes(ppk.toByteArray());


        // base64-encode the public and private blobs.
        Base64Encoder b64Pub = new Base64Encoder(null, new Object());
        Base64Encoder b64Ppk = new Base64Encoder(null, new Object());
        // Both blobs are Base64-encoded in 64-character lines, each holding 48 source bytes.
        b64Pub.setInput(pub.toByteArray(), 0, pub.length());
        b64Pub.setFormat(1);
        b64Pub.setLineLength(64);
        b64Pub.encode();
        b64Ppk.setInput(encryptedPpk.getBytes(), 0, encryptedPpk.length());
        b64Ppk.setFormat(1);
        b64Ppk.setLineLength(64);
        b64Ppk.encode();
        publicLines = SnmpUtil.bytesToString(b64Pub.getOutput());
        // The encoder's final CRLF is removed because the header assembly below appends its own.
        if (publicLines.endsWith("\r\n"))
            publicLines = publicLines.substring(0, publicLines.length() - 2);
        privateLines = SnmpUtil.bytesToString(b64Ppk.getOutput());
        if (privateLines.endsWith("\r\n"))
            privateLines = privateLines.substring(0, privateLines.length() - 2);

        // Line counts are ceil(length/48), since each 64-character Base64 line carries 48 bytes; a
        // 279-byte public blob gives (279+47)/48 = 6 lines. The private count uses the encrypted
        // length.
        return SnmpUtil.toBytes(new StringBuilder().append("PuTTY-User-Key-File-2: ").append(algorithm).append("\r\n")
                .append("Encryption: ").append(encryption).append("\r\n")
                .append("Comment: ").append(comm).append("\r\n")
                .append("Public-Lines: ").append((pub.length() + 47) / 48).append("\r\n")
                .append(publicLines).append("\r\n")
                .append("Private-Lines: ").append((encryptedPpk.length() + 47) / 48).append("\r\n")
                .append(privateLines).append("\r\n")
                .append("Private-MAC: ").append(mac).append("\r\n").toString());
    }

    public static String encodeJwk(JwkHolder jwk, boolean isPrivate)
    {
        TokenReader jwkData = new TokenReader();
        jwkData.append("{");

        // Handles RSA and EC only; other key types throw. n, e and the private members are
        // Base64url-encoded after one leading zero byte left by BigInteger.toByteArray is dropped.
        if (jwk.keyType == 1)
        {
            jwkData.append("\"kty\":\"RSA\"");
            jwkData.append(",\"n\":\"" + SnmpUtil.base64UrlEncode(
                    decodeLeadingZero(jwk.rsa.modulus)) + "\"");
            jwkData.append(",\"e\":\"" + SnmpUtil.base64UrlEncode(
                    decodeLeadingZero(jwk.rsa.publicExponent)) + "\"");

            if (isPrivate)
            {
                jwkData.append(",\"d\":\"" + SnmpUtil.base64UrlEncode(
                        decodeLeadingZero(jwk.rsa.privateExponent)) + "\"");
                jwkData.append(",\"p\":\"" + SnmpUtil.base64UrlEncode(
                        decodeLeadingZero(jwk.rsa.primeP)) + "\"");
                jwkData.append(",\"q\":\"" + SnmpUtil.base64UrlEncode(
                        decodeLeadingZero(jwk.rsa.primeQ)) + "\"");
                jwkData.append(",\"dp\":\"" + SnmpUtil.base64UrlEncode(
                        decodeLeadingZero(jwk.rsa.exponentP)) + "\"");
                jwkData.append(",\"dq\":\"" + SnmpUtil.base64UrlEncode(
                        decodeLeadingZero(jwk.rsa.exponentQ)) + "\"");
                jwkData.append(",\"qi\":\"" + SnmpUtil.base64UrlEncode(
                        decodeLeadingZero(jwk.rsa.coefficient)) + "\"");
            }
        }
        else if (jwk.keyType == 3)
        {
            jwkData.append("\"kty\":\"EC\"");

            // Curve numbers 0, 1 and 2 map to crv names P-256, P-384 and P-521; decodeJwk maps
            // them back.
            if (jwk.ec.curve == 0)
                jwkData.append(",\"crv\":\"P-256\"");
            else if (jwk.ec.curve == 1)
                jwkData.append(",\"crv\":\"P-384\"");
            else if (jwk.ec.curve == 2)
                jwkData.append(",\"crv\":\"P-521\"");
            else throw new SnmpException(283, "Unsupported curve.");

            jwkData.append(",\"x\":\"" + SnmpUtil.base64UrlEncode(
                    decodeLeadingZero(jwk.ec.x)) + "\"");
            jwkData.append(",\"y\":\"" + SnmpUtil.base64UrlEncode(
                    decodeLeadingZero(jwk.ec.y)) + "\"");

            if (isPrivate)
                jwkData.append(",\"d\":\"" + SnmpUtil.base64UrlEncode(
                        decodeLeadingZero(jwk.ec.privateKey)) + "\"");
        }
        else throw new SnmpException("Unsupported key algorithm.");

        // Extra members preserved by decodeJwk are appended, except those already written from the
        // key fields.
        if (jwk.fields != null && HashtableUtils.size(jwk.fields) > 0)
        {
            KeyEnumeration keys = HashtableUtils.keys(jwk.fields);

            while (keys.hasMore())
            {
                String key = (String)keys.next();
                if (!key.startsWith("JWK_"))
                    continue;

                // keys are stored as JWK_<type>_<name>
                int type = (int)SnmpUtil.parseLong(SnmpUtil.substring(key, 4, 5));
                String itemName = SnmpUtil.substringFrom(key, 6);

                // Skips kty, and q, dp, dq and qi for any key type, plus n, e, d and p for RSA and
                // crv, x, y and d for EC, so no member is written twice.
                if ("kty".equals(itemName) ||
                        (jwk.keyType == 1 && ("n".equals(itemName)
                                || "e".equals(itemName) || "d".equals(itemName) || "p".equals(itemName))) ||
                        "q".equals(itemName) || "dp".equals(itemName) || "dq".equals(itemName)
                        || "qi".equals(itemName) ||
                        (jwk.keyType == 3 && ("crv".equals(itemName)
                                || "x".equals(itemName) || "y".equals(itemName) || "d".equals(itemName))))
                    continue;

                // Type 5 writes null, type 2 a quoted string, and any other type the stored text
                // verbatim; the stored text is inserted without escaping.
                if (type == 5)
                    jwkData.appendFormat(",\"%s\":null", new Object[]{itemName});
                else if (type == 2)
                {
                    Object itemValue = HashtableUtils.get(jwk.fields, key);
                    jwkData.appendFormat(",\"%s\":\"%s\"", itemName, itemValue);
                }
                else
                {
                    Object itemValue = HashtableUtils.get(jwk.fields, key);
                    jwkData.appendFormat(",\"%s\":%s", itemName, itemValue);
                }
            }
        }

        jwkData.append("}");
        return jwkData.getText();
    }

    public static String toPem(JwkHolder jwk)
    {
        // Produces PKCS#8 private PEM when the holder has private data and public-key PEM from the
        // same writers when it does not. Unknown key types give "".
        switch (jwk.keyType)
        {
            case 1:
                return rsaPrivateKeyToPem(jwk.rsa);
            case 2:
                return dsaPrivateKeyToPem(jwk.dsa);
            case 3:
                return encodeEcKeyPem(jwk.ec, false);
            case 4:
                return encodeEdKey(jwk.ed, false);
            default:
                return "";
        }
    }

    public static void loadFromKey(JwkHolder jwk, KeyParser keyParser)
    {
        // Clears the holder first so fields from a previous key do not linger. Values are copied
        // as signed toByteArray output, sign byte included.
        jwk.reset();
        if (keyParser.keyType == 1)
        {
            RsaHolder rsa = (RsaHolder)keyParser;
            jwk.keyType = 1;
            if (rsa.publicExponent != null)
                jwk.rsa.publicExponent = rsa.publicExponent.toByteArray();
            if (rsa.modulus != null)
                jwk.rsa.modulus = rsa.modulus.toByteArray();
            if (rsa.primeP != null)
                jwk.rsa.primeP = rsa.primeP.toByteArray();
            if (rsa.primeQ != null)
                jwk.rsa.primeQ = rsa.primeQ.toByteArray();
            if (rsa.exponentP != null)
                jwk.rsa.exponentP = rsa.exponentP.toByteArray();
            if (rsa.exponentQ != null)
                jwk.rsa.exponentQ = rsa.exponentQ.toByteArray();
            if (rsa.coefficient != null)
                jwk.rsa.coefficient = rsa.coefficient.toByteArray();
            if (rsa.privateExponent != null)
                jwk.rsa.privateExponent = rsa.privateExponent.toByteArray();
        }
        else if (keyParser.keyType == 2)
        {
            DsaHolder dsa = (DsaHolder)keyParser;
            jwk.keyType = 2;
            if (dsa.p != null)
                jwk.dsa.p = dsa.p.toByteArray();
            if (dsa.q != null)
                jwk.dsa.q = dsa.q.toByteArray();
            if (dsa.g != null)
                jwk.dsa.g = dsa.g.toByteArray();
            if (dsa.y != null)
                jwk.dsa.y = dsa.y.toByteArray();
            if (dsa.x != null)
                jwk.dsa.x = dsa.x.toByteArray();
        }
        else if (keyParser.keyType == 3)
        {
            EcHolder ec = (EcHolder)keyParser;
            // EC takes keyType from the parser object itself rather than the literal 3.
            jwk.keyType = ec.keyType;
            if (ec.x != null)
                jwk.ec.x = ec.x.toByteArray();
            if (ec.y != null)
                jwk.ec.y = ec.y.toByteArray();
            if (ec.privateKey != null)
                jwk.ec.privateKey = ec.privateKey.toByteArray();
            jwk.ec.curve = ec.curve;
        }
        else if (keyParser.keyType == 4)
        {
            EdKeyParams ed = (EdKeyParams)keyParser;
            jwk.keyType = ed.keyType;
            jwk.ed.curve = ed.curve;
            if (ed.getPublicKeyData() != null)
                jwk.ed.edPublicKey = ed.publicKey;
            if (ed.getPrivateKeyData() != null)
                jwk.ed.edPrivateKey = ed.privateKey;
        }
    }

    public static void decodePpk(JwkHolder jwk, String ppkData, String password)
    {
        // Groups used: 1 is the file version, 2 the algorithm, 7 the encryption, 8 the comment, 10
        // and 12 the Base64 public and private lines, and 13 the MAC. The line-count groups 9 and
        // 11 are not compared with the data.
        HcpStorageRecord matchInfo = KeyUtil.puttyKeyPattern.match(ppkData);
        if (!matchInfo.success())
            throw new SnmpException(271, "Cannot open certificate store: PPK encoding method is unknown.");

        String encryption = matchInfo.group(7);
        String publicLines = matchInfo.group(10);
        String privateLines = matchInfo.group(12);

        // The private lines are Base64-decoded, then decrypted by decryptPkcs8, which accepts
        // "none" and aes256-cbc, the only encryption values the pattern matches.
        byte[] privateBytes = decryptPkcs8(ensureSignByte(SnmpUtil.stringToBytes(privateLines)),
                password, encryption);
        byte[] publicBytes = ensureSignByte(SnmpUtil.stringToBytes(publicLines));

        // The MAC is checked only for version 2 files, over the decrypted private bytes. A wrong
        // password or corrupted data shows up here as a mismatch with code 280 before any field is
        // read; version 1 files skip the check.
        if ("2".equals(matchInfo.group(1)) && !SnmpUtil.equalsIgnoreCase(matchInfo.group(13),
                computePpkMac(matchInfo.group(2), encryption, matchInfo.group(8), publicBytes, privateBytes, password)))
            throw new SnmpException(280, "Error decoding key: password was incorrect or the key data is corrupted.");

        BlobWriter privateBlob = new BlobWriter(privateBytes);
        BlobWriter publicBlob = new BlobWriter(publicBytes);

        String algorithm;
        try
        {
            // The public blob begins with the algorithm name, which decides how both blobs are
            // read; an unreadable name gives code 271.
            algorithm = publicBlob.readString();
        }
        catch (SnmpException e)
        {
            throw new SnmpException(e, 271,
                    "Cannot open certificate store: unknown key structure. Please verify that the PEM data is correctly encoded.");
        }

        if (algorithm.equalsIgnoreCase("ssh-rsa"))
        {
            jwk.keyType = 1;
            try
            {
                // Fields are read in the order encodePpk writes them; dP and dQ stay unset because
                // the file does not carry them.
                jwk.rsa.publicExponent = publicBlob.readBlob();
                jwk.rsa.modulus = publicBlob.readBlob();
                jwk.rsa.privateExponent = privateBlob.readBlob();
                jwk.rsa.primeP = privateBlob.readBlob();
                jwk.rsa.primeQ = privateBlob.readBlob();
                jwk.rsa.coefficient = privateBlob.readBlob();
            }
            catch (Exception e)
            {
                throw new SnmpException(280, "Error decoding key: password was incorrect.");
            }
        }
        else if (algorithm.equalsIgnoreCase("ssh-dss"))
        {
            jwk.keyType = 2;
            try
            {
                jwk.dsa.p = publicBlob.readBlob();
                jwk.dsa.q = publicBlob.readBlob();
                jwk.dsa.g = publicBlob.readBlob();
                jwk.dsa.y = publicBlob.readBlob();
                jwk.dsa.x = privateBlob.readBlob();
            }
            catch (Exception e)
            {
                throw new SnmpException(280, "Error decoding key: password was incorrect.");
            }
        }
        else if (!algorithm.equalsIgnoreCase("ssh-ed25519") && !algorithm.equalsIgnoreCase("ssh-ed448"))
        {
            if (!algorithm.equalsIgnoreCase("ecdsa-sha2-nistp256") && !algorithm.equalsIgnoreCase("ecdsa-sha2-nistp384")
                    && !algorithm.equalsIgnoreCase("ecdsa-sha2-nistp521"))
                throw new SnmpException(271, "Cannot open certificate store: unrecognized SSH public key algorithm.");

            jwk.keyType = 3;
            try
            {
                // The curve comes from the SSH curve name inside the blob, not from the header.
                // The point is decoded to affine coordinates stored as signed byte arrays.
                String sCurveOid = EcHolder.oidForSshCurve(publicBlob.readString());
                jwk.ec.curve = EcdhEngine.curveFromOid(sCurveOid);
                ECPoint point = EcHolder.decodePoint(publicBlob.readBlob(), sCurveOid);
                jwk.ec.x = point.getAffineX().toByteArray();
                jwk.ec.y = point.getAffineY().toByteArray();
                jwk.ec.privateKey = privateBlob.readBlob();
            }
            catch (Exception e)
            {
                throw new SnmpException(280, "Error decoding key: password was incorrect.");
            }
        }
        else
        {
            jwk.keyType = 4;
            byte[] privateKey;
            byte[] publicKey;
            try
            {
                // The private key is read first, then the public key; both are raw key bytes.
                privateKey = privateBlob.readBlob();
                publicKey = publicBlob.readBlob();
            }
            catch (Exception e)
            {
                throw new SnmpException(280, "Error decoding key: password was incorrect.");
            }
            // Curve 3 for ed25519 and 4 for ed448, the numbering encodePpk and encodeEdKey use.
            jwk.ed.curve = algorithm.equalsIgnoreCase("ssh-ed25519") ? 3 : 4;
            jwk.ed.edPublicKey = publicKey;
            jwk.ed.edPrivateKey = privateKey;
        }
    }

    private static String computePpkMac(String algorithm, String encryption, String comment,
                                        byte[] pub, byte[] priv, String password)
    {
        try
        {
            // The MAC key is SHA-1 of the fixed string, with the password appended only for
            // encrypted files, so the MAC of an unencrypted file does not depend on the password.
            TokenReader macKey = new TokenReader();
            macKey.setText("putty-private-key-file-mac-key");
            if (!"none".equalsIgnoreCase(encryption) && password != null && password.length() > 0)
                macKey.append(password);

            BlobWriter macData = new BlobWriter();
            // MAC input is five length-prefixed fields in this order: algorithm, encryption,
            // comment, public blob, private blob. Writer and reader must agree on order and
            // content, including the padded private blob, or files fail to verify.
            macData.writeString(algorithm);
            macData.writeString(encryption);
            macData.writeString(comment);
            macData.writeBlob(pub);
            macData.writeBlob(priv);

            MacEngine macEngine = CryptoProvider.createMac("HMACSHA1");
            macEngine.reset();
            CryptoProvider.setMacKey(macEngine, HashEngine.computeHash("SHA1", macKey.getBytes()));
            macEngine.update(macData.toByteArray(), 0, macData.length());
            // The result is hex text; decodePpk compares it with the Private-MAC line ignoring
            // case.
            return SnmpUtil.toHex(CryptoProvider.getMac(macEngine));
        }
        catch (TlsException e) { throw new SnmpException(283, SnmpException.messageOf(e)); }
    }

    public static void decodeJwk(JwkHolder jwk, String jwkData)
    {
        JsonParser json = new JsonParser(null, new Object());
        json.setMode(1);
        json.setValidate(true);
        json.setBuildDom(true);
        // Parses with validation and DOM building enabled, so members can be read by XPath
        // afterwards.
        json.parse(jwkData);

        // Only RSA and EC kty values are accepted; other values throw 271, and a missing kty
        // throws at the end.
        if (json.hasXPath("/json/kty"))
        {
            String kty = json.getValue();
            if (kty.equals("RSA"))
                jwk.keyType = 1;
            else if (kty.equals("EC"))
                jwk.keyType = 3;
            else throw new SnmpException(271, "Unsupported 'kty'.");

            json.setXPath("/json/");
            Vector children = json.getChildren();
            // Visits every top-level member. Known key members fill the holder, and every member,
            // known or not, is stored in fields for encodeJwk.
            for (int i = 0; i < children.size(); i++)
            {
                String itemName = ((JsonElement)children.get(i)).getName();
                json.setXPath("/json/" + itemName);
                String itemValue = json.getValue();

                if (jwk.keyType == 3)
                {
                    if ("crv".equals(itemName))
                    {
                        if ("P-256".equals(itemValue))
                            jwk.ec.curve = 0;
                        else if ("P-384".equals(itemValue))
                            jwk.ec.curve = 1;
                        else if ("P-521".equals(itemValue))
                            jwk.ec.curve = 2;
                        else throw new SnmpException(271, "Unsupported 'crv' value.");
                    }
                    else if ("x".equals(itemName))
                        jwk.ec.x = SnmpUtil.base64UrlDecode(itemValue);
                    else if ("y".equals(itemName))
                        jwk.ec.y = SnmpUtil.base64UrlDecode(itemValue);
                    else if ("d".equals(itemName))
                        jwk.ec.privateKey = SnmpUtil.base64UrlDecode(itemValue);
                }

                if (jwk.keyType == 1)
                {
                    // For RSA every member value is Base64url-decoded, including non-key members
                    // such as kid, whose bytes are then not assigned to any field.
                    byte[] bytes = SnmpUtil.base64UrlDecode(itemValue);
                    if ("n".equals(itemName))
                        jwk.rsa.modulus = bytes;
                    else if ("e".equals(itemName))
                        jwk.rsa.publicExponent = bytes;
                    else if ("d".equals(itemName))
                        jwk.rsa.privateExponent = bytes;
                    else if ("p".equals(itemName))
                        jwk.rsa.primeP = bytes;
                    else if ("q".equals(itemName))
                        jwk.rsa.primeQ = bytes;
                    else if ("dp".equals(itemName))
                        jwk.rsa.exponentP = bytes;
                    else if ("dq".equals(itemName))
                        jwk.rsa.exponentQ = bytes;
                    else if ("qi".equals(itemName))
                        jwk.rsa.coefficient = bytes;
                }

                // keep every member as JWK_<type>_<name> so it can be written back.
                HashtableUtils.put(jwk.fields, "JWK_" + json.getValueType() + "_" + itemName, itemValue);
            }

            // n and e are the minimum for an RSA key and x and y for EC; private members are
            // optional.
            if (jwk.keyType == 1 && (jwk.rsa.modulus == null || jwk.rsa.publicExponent == null))
                throw new SnmpException(271, "RSA's 'n' and/or 'e' header is missing.");

            if (jwk.keyType == 3 && (jwk.ec.x == null || jwk.ec.y == null))
                throw new SnmpException(271, "ECDSA's 'x' and/or 'y' header is missing.");

            return;
        }

        throw new SnmpException(271, "No 'kty' found.");
    }

    public static void decodePem(JwkHolder jwk, String pemData)
    {
        KeyParser keyParser;
        // Any text containing "PRIVATE KEY" goes to the private parser, including ENCRYPTED
        // PRIVATE KEY blocks; everything else is tried as a public key.
        if (pemData.contains("PRIVATE KEY"))
            keyParser = parsePrivateKey(pemData);
        else keyParser = parsePublicKey(pemData);

        loadFromKey(jwk, keyParser);
    }

    public static String pemToPpk(String pemData, String password, String comment)
    {
        // Converts PEM to a JwkHolder, then to PPK bytes, and returns them as text.
        JwkHolder jwk = new JwkHolder();
        decodePem(jwk, pemData);
        return SnmpUtil.toText(encodePpk(jwk, password, comment));
    }

    private static byte[] decodeLeadingZero(byte[] val)
    {
        // Drops exactly one leading zero byte, the sign byte BigInteger.toByteArray adds: {0x00,
        // 0x80} becomes {0x80}. A null or empty array throws.
        if (val[0] == 0x0)
            return SnmpUtil.subArray(val, 1, val.length - 1);
        else return val;
    }

    public static String encodeOpenSshKey(String sPemData, String password, String comment)
    {
        byte[] bytes = null;
        // Same label and OID dispatch as parsePrivateKey, parsing with an empty password; the
        // password argument is used only for the output encoding by OpenSshWriter.
        if (sPemData.contains("RSA PRIVATE KEY"))
            bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(sPemData), "RSA PRIVATE KEY");
        else if (sPemData.contains("DSA PRIVATE KEY"))
            bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(sPemData), "DSA PRIVATE KEY");
        else if (sPemData.contains("EC PRIVATE KEY"))
            bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(sPemData), "EC PRIVATE KEY");
        else bytes = SnmpUtil.unwrapPem(SnmpUtil.toBytes(sPemData), "PRIVATE KEY");

        // unwrap the private key from its PEM encoding.
        String oid = KeyUtil.getAlgorithmOid(bytes);
        KeyParser kpr = null;

        if (oid.equals("1.2.840.113549.1.1.1"))
            kpr = new PrivateKeyParser(bytes, "");
        else if (oid.equals("1.2.840.10040.4.1"))
            kpr = new DsaPrivateParser(bytes, "");
        else if (oid.equals("1.2.840.10045.2.1"))
            kpr = new EcPrivateParser(bytes, "");
        else if (oid.equals("1.3.101.112") || oid.equals("1.3.101.113"))
            kpr = new EdPrivateParser(bytes, "");
        else throw new SnmpException("Unsupported private key algorithm: " + oid);

        // encode the private key in OpenSSH format, and encode it into PEM format.
        byte[] result = OpenSshWriter.encode(kpr, password, comment);

        result = SnmpUtil.wrapPem(result, "OPENSSH PRIVATE KEY");
        return SnmpUtil.toText(result);
    }

    /**
     * Parses ASN.1-encoded data and retrieves the object ID for the encoded private key.
     *
     * @param bytes The ASN.1-encoded data.
     * @return The object ID for the encoded private key, or an empty string if an error
     * occurred.
     */
    public static String getAlgorithmOid(byte[] bytes)
    {
        try
        {
            // open the data and parse out the algorithm identifier.
            DerBuilder dr = new DerBuilder(bytes);
            // Follows the PrivateKeyInfo layout: enter the outer SEQUENCE, skip the version
            // INTEGER, enter the AlgorithmIdentifier and read its OID. Any other structure throws
            // inside and yields "".
            dr.enter();
            dr.skipNext();
            dr.enter();
            return dr.readOid();
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Parses ASN.1-encoded data and retrieves the object ID for the encoded public key.
     *
     * @param bytes The ASN.1-encoded data.
     * @return The object ID for the encoded public key, or an empty string if an error
     * occurred.
     */
    public static String getPublicAlgorithmOid(byte[] bytes)
    {
        try
        {
            // open the data and parse out the algorithm identifier.
            DerBuilder dr = new DerBuilder(bytes);

            // Follows the SubjectPublicKeyInfo layout: the first child of the outer element is the
            // AlgorithmIdentifier, whose first child is the OID. Failures yield "".
            dr.enterFirst();
            return dr.getChild(0).getChild(0).readOid();
        }
        catch (Exception e)
        {
            return "";
        }
    }
}
