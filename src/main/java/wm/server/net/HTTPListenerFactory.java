/*
 * Builds the server's HTTP or HTTPS listeners: each factory is fixed to one key and protocol, and
 * createListener hands a new HTTPListener a copy of the settings carrying factoryKey, protocol and
 * ssl.
 */
package wm.server.net;

import com.wm.app.b2b.server.ListenerFactory;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.util.Values;

/**
 * Makes the server's HTTP listeners ("webMethods/HTTP") or HTTPS listeners
 * ("webMethods/HTTPS").
 */
public class HTTPListenerFactory implements ListenerFactory
{
    private final String key;
    private final boolean ssl;

    public HTTPListenerFactory(String key, boolean ssl)
    {
        this.key = key;
        this.ssl = ssl;
    }

    public String getKey()
    {
        return key;
    }

    public String getProtocol()
    {
        return ssl ? "HTTPS" : "HTTP";
    }

    public ServerListenerIf createListener(Values props) throws Exception
    {
        Values settings = new Values();
        settings.copyFrom(props);
        settings.put("factoryKey", key);
        settings.put("protocol", getProtocol());
        // HTTPListener takes only the string true as SSL, so this value chooses its protocol and
        // its secure socket factory.
        settings.put("ssl", String.valueOf(ssl));
        return new HTTPListener(settings);
    }
}
