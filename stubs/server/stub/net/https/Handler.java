/*
 * Part of the stand-in for the push service's server (see stub.net.PushServer). The test JVM's setting
 * java.protocol.handler.pkgs=stub.net makes this the https handler: it sends the service's two hosts
 * to the server stand-in on loopback, same path and query, and reaches no other host.
 */
package stub.net.https;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String port = System.getProperty("stub.net.port");
        String host = url.getHost();
        if (port == null || !(host.equals("notifyhub.example") || host.equals("push-service.example"))) {
            throw new IOException("no route to " + host + " here");
        }
        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        // The JDK's https handler gives an HttpsURLConnection to the URL's own host. This gives
        // plain HTTP to loopback.
        return new URL("http", loopback, Integer.parseInt(port), url.getFile()).openConnection();
    }
}
