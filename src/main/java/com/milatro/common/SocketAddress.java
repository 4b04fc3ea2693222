/*
 * Mutable holder for a host IP, a port and a separate sslAcceptedIP, all public fields that are
 * also reachable through plain getters and setters.
 */
package com.milatro.common;

public class SocketAddress {
    public String ip;
    public int port;
    public String sslAcceptedIP;

    /**
     * The two-argument form copies ip into sslAcceptedIP, so both hold the same value until one of
     * them is set on its own.
     */
    public SocketAddress(String ip, int port) {
        this.ip = ip;
        this.port = port;
        this.sslAcceptedIP = ip;
    }

    public SocketAddress(String ip, int port, String sslAcceptedIP) {
        this.ip = ip;
        this.port = port;
        this.sslAcceptedIP = sslAcceptedIP;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getSslAcceptedIP() {
        return sslAcceptedIP;
    }

    public void setSslAcceptedIP(String sslAcceptedIP) {
        this.sslAcceptedIP = sslAcceptedIP;
    }
}
