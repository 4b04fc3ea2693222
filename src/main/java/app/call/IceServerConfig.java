/*
 * Holds one ICE server's URI and credentials, which CallPeer.createIceServers passes to
 * PeerConnection.IceServer. toString writes the URI, "[" and the username with ":", then hands the
 * password and "]" to ChatUtils.appendTo.
 */
package app.call;

import app.chat.util.ChatUtils;

public class IceServerConfig
{
    public final String password;
    public final String username;
    public final String uri;

    public IceServerConfig(String uri, String username, String password)
    {
        this.uri = uri;
        this.username = username;
        this.password = password;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(uri);
        sb.append("[");
        sb.append(username).append(":");
        return ChatUtils.appendTo(sb, password, "]");
    }
}
