package org.fenberex.dialmyapp.stubs.backend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test-side stand-in for the backend's TLS identity and for a device that has the backend's
 * certificate installed. A self-signed RSA key pair is made once per class loader by the JDK's own
 * keytool (SAN: localhost, 127.0.0.1, *.dialmyapp.com) into a temporary PKCS12 file. The stub
 * server serves it; trustOnDevice() makes every later HttpsURLConnection trust exactly this
 * certificate and accept any host name that resolves to a loopback address (127.0.0.1 itself, or
 * a name such as api.dialmyapp.com mapped to it with -Djdk.net.hosts.file).
 */
public final class StubCertificate {

    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static KeyStore keyStore;

    private StubCertificate() {
    }

    /** The key store holding the stub's private key and certificate (alias "stub"). */
    static synchronized KeyStore keyStore() throws IOException {
        if (keyStore == null) {
            File dir = Files.createTempDirectory("stub-backend-cert").toFile();
            File file = new File(dir, "stub.p12");
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stub.dialmyapp.com",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1,dns:dialmyapp.com,dns:*.dialmyapp.com",
                    "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                    .redirectErrorStream(true).start();
            String output = new String(readAll(process.getInputStream()));
            try {
                if (process.waitFor() != 0)
                    throw new IOException("keytool failed: " + output);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            try (InputStream in = new FileInputStream(file)) {
                KeyStore ks = KeyStore.getInstance("PKCS12");
                ks.load(in, PASSWORD);
                keyStore = ks;
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            file.delete();
            dir.delete();
        }
        return keyStore;
    }

    /** Server side: an SSLContext (the JDK's SunJSSE) presenting the stub certificate. */
    static SSLContext serverContext() throws IOException {
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore(), PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Device side: HttpsURLConnection trusts the stub certificate (and only it) and accepts host
     * names that resolve to this machine's loopback address.
     */
    public static synchronized void trustOnDevice() throws IOException {
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            trusted.setCertificateEntry("stub", keyStore().getCertificate("stub"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    try {
                        return InetAddress.getByName(hostname).isLoopbackAddress();
                    } catch (IOException e) {
                        return false;
                    }
                }
            });
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
