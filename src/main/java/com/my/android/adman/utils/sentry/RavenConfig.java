/*
 * Splits a Sentry DSN URL into protocol, host, port, key pair, base path and project id, and
 * optionally parses a proxy string. These parts are then used to rebuild a report URL and a
 * java.net.Proxy. The setters can overwrite parsed values afterward. getSentryURL and toString
 * read through the getters, so any overrides appear in their output. If the DSN cannot be parsed,
 * the error is printed and all fields keep their defaults of null and 0.
 */
package com.my.android.adman.utils.sentry;

import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;

public class RavenConfig {

    private String host;

    private String protocol;

    private String publicKey;

    private String secretKey;

    private String path;

    private String projectId;

    private int port;

    private String proxyType;

    private String proxyHost;

    private int proxyPort;

    public RavenConfig(String sentryDsn) {
        this(sentryDsn, null);
    }

    public RavenConfig(String sentryDsn, String proxy) {
        try {
            URL url = new URL(sentryDsn);
            this.host = url.getHost();
            this.protocol = url.getProtocol();
            String path = url.getPath();
            // The last slash separates the base path from the project id; for a path "/a/b/7",
            // path becomes "/a/b" and projectId "7".
            int projectIdIdx = path.lastIndexOf("/");
            this.path = path.substring(0, projectIdIdx);
            this.projectId = path.substring(projectIdIdx + 1);
            // User info must hold "public:secret"; for "p:s", publicKey is "p" and secretKey "s".
            String[] keys = url.getUserInfo().split(":");
            this.secretKey = keys[1];
            this.publicKey = keys[0];
            // URL.getPort returns -1 when the DSN has no explicit port, and getSentryURL treats
            // that like no port.
            this.port = url.getPort();

            // The proxy string uses the form type:host:port; for example, "HTTP:proxyhost:3128"
            // gives type HTTP, host proxyhost and port 3128.
            if (proxy != null && !proxy.equals("")) {
                String[] proxyInfo = proxy.split(":");
                this.proxyType = proxyInfo[0];
                this.proxyHost = proxyInfo[1];
                this.proxyPort = Integer.parseInt(proxyInfo[2]);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public int getPort() {
        return port;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProtocol() {
        return protocol;
    }

    public Proxy getProxy() {
        Proxy proxy;
        // A missing type or the name DIRECT means a direct connection; any other value must match
        // a Proxy.Type name exactly, or valueOf throws IllegalArgumentException.
        if (proxyType == null || Proxy.Type.DIRECT.name().equals(proxyType)) {
            proxy = Proxy.NO_PROXY;
        } else {
            SocketAddress proxySocketAddress = new InetSocketAddress(proxyHost, proxyPort);
            proxy = new Proxy(Proxy.Type.valueOf(proxyType), proxySocketAddress);
        }

        return proxy;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getSentryURL() {
        StringBuilder sentryURL = new StringBuilder();
        sentryURL.append(getProtocol());
        sentryURL.append("://");
        sentryURL.append(getHost());
        // Ports 0, 80 and -1 are left out of the URL; port 9000 adds ":9000", and 443 is also
        // written out.
        if (getPort() != 0 && getPort() != 80 && getPort() != -1) {
        sentryURL.append(":").append(getPort());
        }
        // The fixed "/admanmobile/" segment is appended after the base path and the project id is
        // not used, so base path "/a/b" yields ".../a/b/admanmobile/".
        sentryURL.append(getPath()).append("/admanmobile/");
        return sentryURL.toString();
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RavenConfig{");
        sb.append("host='").append(host).append('\'');
        sb.append(", protocol='").append(protocol).append('\'');
        sb.append(", publicKey='").append(publicKey).append('\'');
        sb.append(", secretKey='").append(secretKey).append('\'');
        sb.append(", path='").append(path).append('\'');
        sb.append(", projectId='").append(projectId).append('\'');
        // Builds the URL through getSentryURL, so a null protocol or host shows up as "null" in
        // the text.
        sb.append(", SentryUrl='").append(getSentryURL()).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
