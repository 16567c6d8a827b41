/*
 * Widens the TLS versions an OkHttp client may use on Android versions below Lollipop, and leaves
 * the builder alone on later versions. enableTls13OnPreLollipop builds a default SSLContext and
 * the platform's default X509 trust manager, wraps the context's socket factory in
 * TlsSocketFactory and hands both to the builder. The wrapper lets its delegate create each socket
 * and then adds TLS 1.2 and 1.3 to that socket's enabled protocols before returning it. If any
 * setup step throws, the error is logged and the builder is returned without a new socket factory.
 */
package cz.jalrato.fikupdater;

import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import timber.log.Timber;

public class RestClient {
    private static final String TAG = RestClient.class.getSimpleName();

    /**
     * Returns the same builder it was given, so the call can sit inside a builder chain; the
     * caller still calls build().
     */
    public static OkHttpClient.Builder enableTls13OnPreLollipop(OkHttpClient.Builder builder) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers, trust managers and random source make the context fall back
                // to the platform defaults.
                sslContext.init(null, null, null);
                final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trusted certificates.
                tmf.init((KeyStore) null);
                // OkHttp takes the trust manager together with the factory; if the first trust
                // manager is not an X509TrustManager, the cast throws and the catch below handles
                // it.
                builder.sslSocketFactory(new TlsSocketFactory(sslContext.getSocketFactory()), (X509TrustManager) tmf.getTrustManagers()[0]);
            } catch (Exception ex) {
                // Failure is only logged, so the client is still built with its default TLS setup.
                Timber.tag(TAG).e(ex, "Error enabling TLS 1.2");
            }
        }
        return builder;
    }

    // Enables TLS 1.2 and 1.3, where the platform supports them, on each socket it makes
    private static class TlsSocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory delegate;

        TlsSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        private Socket enableTls(Socket socket) {
            // Sockets that are not SSLSockets are returned untouched.
            if (socket instanceof SSLSocket) {
                final SSLSocket sslSocket = (SSLSocket) socket;
                // Copied into an ArrayList because the list from Arrays.asList is fixed-size and
                // would reject add.
                final List<String> protocols = new ArrayList<>(Arrays.asList(sslSocket.getEnabledProtocols()));
                for (String protocol : new String[]{"TLSv1.2", "TLSv1.3"}) {
                    // A protocol is added only if it is missing and the socket supports it, since
                    // enabling an unsupported one makes setEnabledProtocols throw; e.g. enabled
                    // [TLSv1, TLSv1.1] on a socket supporting up to TLSv1.2 becomes [TLSv1,
                    // TLSv1.1, TLSv1.2], and TLSv1.3 is skipped.
                    if (!protocols.contains(protocol) && Arrays.asList(sslSocket.getSupportedProtocols()).contains(protocol)) {
                        protocols.add(protocol);
                    }
                }
                sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            }
            return socket;
        }

        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        /**
         * Layers TLS over an already connected socket; this and each of the other four
         * createSocket overloads pass the delegate's socket through enableTls.
         */
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enableTls(delegate.createSocket(s, host, port, autoClose));
        }

        public Socket createSocket(String host, int port) throws IOException {
            return enableTls(delegate.createSocket(host, port));
        }

        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTls(delegate.createSocket(host, port, localHost, localPort));
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTls(delegate.createSocket(host, port));
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTls(delegate.createSocket(address, port, localAddress, localPort));
        }
    }
}
