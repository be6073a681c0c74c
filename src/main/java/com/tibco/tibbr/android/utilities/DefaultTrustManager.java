package com.tibco.tibbr.android.utilities;

import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This is a X509TrustManager implementation, which delegates to the first available default
 * TrustManager. Certificate check failures are reported to the caller.
 *
 */
public final class DefaultTrustManager implements X509TrustManager {

    /**
     * Stays null when the constructor could not get a trust manager; the check methods below then
     * reject every certificate chain.
     */
    private X509TrustManager	delegate	= null;

    /**
     * Constructor for DefaultTrustManager.
     */
    public DefaultTrustManager() {
        try {
            final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore)null);
            final TrustManager[] managers = factory.getTrustManagers();

            if (managers.length != 0) {
                // Only the first manager is used, and the cast assumes it is an X509TrustManager.
                // A failed cast is caught below and leaves the delegate null.
                delegate = (X509TrustManager)managers[0];
            } else {
                throw new NoSuchAlgorithmException("no trust manager found");
            }
        } catch(Exception e) {
            // no delegate is set when no trust manager is available
        }
    }

    /**
     * Method "checkClientTrusted".
     * 
     * @param certificates X509Certificate[]
     * @param authType String
     * 
     */
    public final void checkClientTrusted(final X509Certificate[] certificates, final String authType) throws CertificateException {
        // Throws instead of accepting, so having no trust manager fails closed.
        if (delegate == null) {
            throw new CertificateException("no trust manager available");
        }
        delegate.checkClientTrusted(certificates, authType);
    }

    /**
     * Method "checkServerTrusted".
     * 
     * @param certificates X509Certificate[]
     * @param authType String
     * 
     */
    public final void checkServerTrusted(final X509Certificate[] certificates, final String authType) throws CertificateException {
        if (delegate == null) {
            throw new CertificateException("no trust manager available");
        }
        delegate.checkServerTrusted(certificates, authType);
    }

    /**
     * Method "getAcceptedIssuers".
     * 
     * @return X509Certificate[]
     * 
     */
    public final X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
