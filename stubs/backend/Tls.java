/*
 * Stand-in backend (for running and testing on this machine): the TLS setup of the stand-in
 * signalling server and HTTPS API. Both load the self-signed certificate that the build makes
 * with keytool, from a PKCS12 key store named by the system properties backend.keyStore
 * (default target/stand-in/server.p12) and backend.keyStorePassword (default "changeit").
 */
package backend;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;

public final class Tls {

    public static final String DEFAULT_KEY_STORE = "target/stand-in/server.p12";
    public static final String DEFAULT_PASSWORD = "changeit";

    private Tls() {
    }

    /** A server SSLContext holding the stand-in's key and certificate. */
    public static SSLContext serverContext() throws IOException, GeneralSecurityException {
        String path = System.getProperty("backend.keyStore", DEFAULT_KEY_STORE);
        char[] password = System.getProperty("backend.keyStorePassword", DEFAULT_PASSWORD).toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * A host-name check by the certificate's DNS names (exact or one-label "*." wildcard), as
     * Android's default HostnameVerifier does. A plain JVM's
     * HttpsURLConnection.getDefaultHostnameVerifier() refuses every name, so a JVM test that
     * runs the SDK's socket code installs this one with
     * HttpsURLConnection.setDefaultHostnameVerifier before the SDK first reads the default.
     */
    public static HostnameVerifier sanHostnameVerifier() {
        return (host, session) -> {
            try {
                Certificate[] chain = session.getPeerCertificates();
                if (chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
                    return false;
                }
                Collection<List<?>> names = ((X509Certificate) chain[0]).getSubjectAlternativeNames();
                if (names == null) {
                    return false;
                }
                String h = host.toLowerCase(Locale.ROOT);
                for (List<?> entry : names) {
                    // type 2 is dNSName, type 7 is iPAddress
                    int type = (Integer) entry.get(0);
                    String name = String.valueOf(entry.get(1)).toLowerCase(Locale.ROOT);
                    if ((type == 2 || type == 7) && name.equals(h)) {
                        return true;
                    }
                    if (type == 2 && name.startsWith("*.") && h.endsWith(name.substring(1))
                            && h.indexOf('.') == h.length() - name.length() + 1) {
                        return true;
                    }
                }
                return false;
            } catch (SSLPeerUnverifiedException | java.security.cert.CertificateParsingException e) {
                return false;
            }
        };
    }
}
