/*
 * Encrypts an advertising id with an RSA public key read from a PEM resource beside the class and
 * returns the result as Base64. getRsaAdid loads the key again through getPublicKey on each call.
 * Any exception from loading or encrypting is logged and becomes an empty string.
 */
package jp.co.rendavan.micro.http.idsync;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import jp.co.rendavan.android.Logger;
import jp.co.rendavan.android.StringUtil;

/**
 * encrypts the ad id to the RightSegment server's public key (public.pem beside this class).
 */
public class RSAEncodingUtil
{
    /**
     * @return the ad id encrypted with RSA/ECB/PKCS1Padding as Base64 text; "" when there is no ad id or it fails.
     */
    public static String getRsaAdid(String adid)
    {
        if(StringUtil.empty(adid))
        {
            return "";
        }
        try
        {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, getPublicKey());
            // NO_WRAP keeps the text on one line. PKCS#1 padding limits the input to the key's
            // length in bytes minus 11.
            return Base64.encodeToString(cipher.doFinal(adid.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        }
        catch(Exception ex)
        {
            Logger.error(RSAEncodingUtil.class, "getRsaAdid", "failed to encrypt: %s", ex.toString());
            return "";
        }
    }
    protected static PublicKey getPublicKey() throws Exception
    {
        InputStream in = RSAEncodingUtil.class.getResourceAsStream("public.pem");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for(int length; (length = in.read(buffer)) != -1; )
        {
            out.write(buffer, 0, length);
        }
        in.close();
        // Drops the BEGIN and END lines and all whitespace, leaving the Base64 of the X.509
        // SubjectPublicKeyInfo that X509EncodedKeySpec expects.
        String pem = new String(out.toByteArray(), StandardCharsets.US_ASCII).replaceAll("-----[^-]+-----|\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(pem, Base64.DEFAULT)));
    }
}
