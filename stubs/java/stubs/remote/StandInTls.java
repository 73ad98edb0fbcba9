/*
 * Stand-in TLS material for the remote-server stand-ins (authorization center, payment platform).
 * Not a Halo or remote class: it holds a self-signed certificate for localhost (SAN DNS:localhost,
 * IP:127.0.0.1, valid 2020 to 2129) made once with keytool, kept as a PKCS12 keystore (key and
 * certificate, used by the servers) and a separate PKCS12 truststore (certificate only). Paths are
 * relative to the project root, where Maven and the start command run. The plug-in's own HTTPS
 * clients trust the stand-ins only through the JVM options
 * -Djavax.net.ssl.trustStore=stubs/tls/standin-truststore.p12
 * -Djavax.net.ssl.trustStorePassword=standin
 */
package stubs.remote;

import com.sun.net.httpserver.HttpsConfigurator;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInTls {

    public static final String KEYSTORE = "stubs/tls/standin-keystore.p12";
    public static final String TRUSTSTORE = "stubs/tls/standin-truststore.p12";
    /** Password of both stores and of the key. */
    public static final String PASSWORD = "standin";

    private StandInTls() {
    }

    /** Server side: an SSL context over the keystore, for HttpsServer. */
    static HttpsConfigurator configurator() {
        try (InputStream in = Files.newInputStream(Path.of(KEYSTORE))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, PASSWORD.toCharArray());
            KeyManagerFactory keyManagers =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return new HttpsConfigurator(context);
        } catch (Exception e) {
            throw new IllegalStateException("cannot load " + KEYSTORE, e);
        }
    }
}
