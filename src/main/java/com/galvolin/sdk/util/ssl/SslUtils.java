/*
 * Builds a client TLS socket factory for mutual authentication from PEM strings.
 * getSslSocketFactory parses the CA and client certificates and puts the CA alone into an
 * in-memory trust store. It gets the client key from readPrivateKey, using the algorithm of the
 * certificate's public key, and stores key and certificate under the passphrase in an in-memory
 * key store. Both stores then initialise the SSLContext, and any parsing, decryption or algorithm
 * failure surfaces as the thrown Exception.
 */
package com.galvolin.sdk.util.ssl;

import android.support.annotation.NonNull;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class SslUtils {

    /**
     * A TLS socket factory that trusts only the given CA and presents the given client
     * certificate and private key. The key is PKCS#8 PEM, encrypted ("ENCRYPTED PRIVATE KEY",
     * opened with the passphrase) or not ("PRIVATE KEY").
     */
    @NonNull
    public static SSLSocketFactory getSslSocketFactory(@NonNull String caPem, @NonNull String certPem,
                                                      @NonNull String keyPem, @NonNull String passphrase) throws Exception {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        Certificate ca = certificateFactory.generateCertificate(
                new ByteArrayInputStream(caPem.getBytes(StandardCharsets.US_ASCII)));
        Certificate cert = certificateFactory.generateCertificate(
                new ByteArrayInputStream(certPem.getBytes(StandardCharsets.US_ASCII)));

        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty store; a store that has not been loaded rejects
        // setCertificateEntry.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        char[] password = passphrase.toCharArray();
        PrivateKey key = readPrivateKey(keyPem, password, cert.getPublicKey().getAlgorithm());
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        // The same passphrase protects the key entry here and opens it again in kmf.init, so the
        // two calls must use one password.
        keyStore.setKeyEntry("client", key, password, new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);

        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context.getSocketFactory();
    }

    private static PrivateKey readPrivateKey(@NonNull String keyPem, @NonNull char[] passphrase,
                                             @NonNull String algorithm) throws Exception {
        // Only armour lines that match the pattern are removed, and the remaining base64 body is
        // decoded to DER.
        byte[] der = Base64.decode(keyPem.replaceAll("-----[A-Z ]+-----", ""), Base64.DEFAULT);
        KeySpec spec;
        // The branch is chosen by the PEM label, so the passphrase is used only for an encrypted
        // key.
        if (keyPem.contains("ENCRYPTED PRIVATE KEY")) {
            EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
            // PBES2 (openssl's default) names its scheme in its parameters, e.g. PBEWithHmacSHA256AndAES_256
            String scheme = "PBES2".equals(info.getAlgName()) ? info.getAlgParameters().toString() : info.getAlgName();
            SecretKeyFactory skf = SecretKeyFactory.getInstance(scheme);
            Cipher cipher = Cipher.getInstance(scheme);
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new PBEKeySpec(passphrase)), info.getAlgParameters());
            spec = info.getKeySpec(cipher);
        } else {
            spec = new PKCS8EncodedKeySpec(der);
        }
        // The algorithm name comes from the certificate's public key, for example RSA or EC, so a
        // key of a different type fails here.
        return KeyFactory.getInstance(algorithm).generatePrivate(spec);
    }
}
