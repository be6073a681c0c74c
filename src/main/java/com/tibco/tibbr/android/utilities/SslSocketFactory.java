package com.tibco.tibbr.android.utilities;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * SSL Socket factory with a Trust manager overridden by
 * {@link DefaultTrustManager}
 * 
 * 
 */
@SuppressWarnings("deprecation")
public final class SslSocketFactory implements LayeredSocketFactory, SocketFactory {

    /**
     * All instances compare equal (see equals), so one shared instance is enough.
     */
    private static final SslSocketFactory INSTANCE = new SslSocketFactory();
    private SSLContext sslContext = null;

    private SslSocketFactory () {
    }

    public static SslSocketFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a new SSLContext and installs it as the default for HttpsURLConnection
     * 
     * @return SSLContext
     * @throws IOException
     */
    private static SSLContext createSslContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new DefaultTrustManager() }, null);
            // These two calls change process-wide settings: keep-alive is turned off for all HTTP
            // connections, and every HttpsURLConnection uses this context.
            System.setProperty("http.keepAlive", "false");
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            return context;
        } catch (Exception e) {
            // Rethrown as IOException to fit the socket factory signatures. Only the message is
            // kept, not the cause.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Obtain sslcontext <br>
     * <br>
     * If not available create new
     * 
     * @return SSLContext
     * @throws IOException
     */
    private synchronized SSLContext getSslContext() throws IOException {
        // Created lazily, once per instance. If creation fails the field stays null, and the next
        // call tries again.
        if (sslContext == null) {
            sslContext = createSslContext();
        }
        return sslContext;
    }

    private static void verifyHostname(final SSLSocket socket, final String host) throws IOException {
        // getSession runs the handshake if it has not happened yet, so the certificate is
        // available to the verifier.
        SSLSession session = socket.getSession();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
            // The socket is closed before throwing, so a rejected connection is not left open.
            socket.close();
            throw new SSLPeerUnverifiedException("Host name '" + host + "' does not match the certificate");
        }
    }

    /**
     * Connect a SSL Socket
     * 
     * @return Socket
     * @throws IOException
     */
    public Socket connectSocket(final Socket sock, final String host, final int port, final InetAddress localAddress, int localPort, final HttpParams params) throws IOException {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        InetSocketAddress remoteAddress;
        remoteAddress = new InetSocketAddress(host, port);

        SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());

        try {
            // Binds only when a local address or a positive port is given.
            if ((localAddress != null) || (localPort > 0)) {

                // we need to bind explicitly
                if (localPort < 0) {
                    localPort = 0; // indicates "any"
                }

                InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
                sslsock.bind(isa);
            }

            // The hostname is verified only after connecting, because the session needs the handshake.
            sslsock.connect(remoteAddress, connTimeout);
            sslsock.setSoTimeout(soTimeout);
            verifyHostname(sslsock, host);
        } catch (IOException e) {
            if (sock == null) {
                sslsock.close();
            }
            throw e;
        }
        return sslsock;

    }

    /**
     * The socket factory, for an HttpsURLConnection, of a server whose certificate the user chose
     * to trust: a server certificate that fails DefaultTrustManager's check is accepted. Only this
     * factory accepts it; the shared context above (also installed as the process default) keeps
     * DefaultTrustManager's check.
     */
    public javax.net.ssl.SSLSocketFactory getSocketFactory() throws IOException {
        try {
            final DefaultTrustManager check = new DefaultTrustManager();
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new javax.net.ssl.X509TrustManager() {
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                    check.checkClientTrusted(chain, authType);
                }

                public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {
                    // trusted by the user
                }

                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return check.getAcceptedIssuers();
                }
            } }, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Create a SSL Socket
     * 
     * @return Socket
     * @throws IOException
     */
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    /**
     * Create a SSL Socket layered over an existing socket
     * @param sock the existing socket
     * @param host the hostname of the socket
     * @param port the port of the socket
     * @param ssl if true, close the underlying socket when this socket is closed
     * @return Socket
     * @throws IOException in case of I/O error
     */
    public Socket createSocket(final Socket sock, final String host, final int port, final boolean ssl) throws IOException {
        // The boolean is passed through as autoClose: when true, closing this socket also closes
        // the one underneath.
        SSLSocket sslsock = (SSLSocket) getSslContext().getSocketFactory().createSocket(sock, host, port, ssl);
        verifyHostname(sslsock, host);
        return sslsock;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isSecure(Socket socket) throws IllegalArgumentException {
        // Returns true for any socket, without checking it.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        // Equality is by exact class only, and hashCode matches that rule.
        return (obj != null) && obj.getClass().equals(SslSocketFactory.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        return SslSocketFactory.class.hashCode();
    }

}
