package uz.invideo.mobile.invideo.utils.onvif;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds ONVIF video transmitters with WS-Discovery: sends one Probe (SOAP over UDP) to the probe
 * address and collects the ProbeMatches that arrive before the timeout.
 * The probe address is the system property "invideo.discovery.address" (default the
 * WS-Discovery multicast group 239.255.255.250) and "invideo.discovery.port" (default 3702).
 */
public class Discovery {

    private static final String TAG = Discovery.class.getSimpleName();

    public static final String ADDRESS_PROPERTY = "invideo.discovery.address";
    public static final String PORT_PROPERTY = "invideo.discovery.port";
    private static final String DEFAULT_ADDRESS = "239.255.255.250";
    private static final int DEFAULT_PORT = 3702;

    private static final String NAME_SCOPE = "onvif://www.onvif.org/name/";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    // Elements are matched by local name, whatever namespace prefix they carry.
    private static final Pattern PROBE_MATCH = element("ProbeMatch");
    private static final Pattern SCOPES = element("Scopes");
    private static final Pattern XADDRS = element("XAddrs");
    private static final Pattern RELATES_TO = element("RelatesTo");

    private static Pattern element(String localName) {
        return Pattern.compile("<(?:[\\w.-]+:)?" + localName + "(?:\\s[^>]*)?>(.*?)</(?:[\\w.-]+:)?" + localName + "\\s*>",
                Pattern.DOTALL);
    }

    /**
     * Probes for devices for timeoutMs milliseconds.
     *
     * @return the devices that answered (one per service URL and address), or null when none did
     */
    public Set<Device> startDiscovery(int timeoutMs) {
        Set<Device> devices = new LinkedHashSet<>();
        String messageId = "uuid:" + UUID.randomUUID().toString();
        DatagramSocket socket = null;
        try {
            InetAddress address = InetAddress.getByName(System.getProperty(ADDRESS_PROPERTY, DEFAULT_ADDRESS));
            int port = Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);

            socket = new DatagramSocket();
            byte[] probe = buildProbe(messageId).getBytes(UTF_8);
            socket.send(new DatagramPacket(probe, probe.length, address, port));

            long deadline = System.currentTimeMillis() + timeoutMs;
            byte[] buffer = new byte[65535];
            while (true) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0) {
                    break;
                }
                socket.setSoTimeout((int) remaining);
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                } catch (IOException e) {
                    // For instance an ICMP error for the probe; keep listening until the timeout.
                    Log.w(TAG, "receive: " + e);
                    continue;
                }
                String xml = new String(packet.getData(), packet.getOffset(), packet.getLength(), UTF_8);
                parseProbeMatches(xml, messageId, packet.getAddress().getHostAddress(), devices);
            }
        } catch (IOException e) {
            Log.e(TAG, "discovery failed", e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
        return devices.isEmpty() ? null : devices;
    }

    private static String buildProbe(String messageId) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
                + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
                + "<soap:Header>"
                + "<wsa:MessageID>" + messageId + "</wsa:MessageID>"
                + "<wsa:To soap:mustUnderstand=\"1\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>"
                + "<wsa:Action soap:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action>"
                + "</soap:Header>"
                + "<soap:Body>"
                + "<d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe>"
                + "</soap:Body>"
                + "</soap:Envelope>";
    }

    /**
     * Adds a device for each ProbeMatch of the message. Answers that relate to another probe are
     * skipped.
     */
    private static void parseProbeMatches(String xml, String messageId, String sourceAddress, Set<Device> devices) {
        Matcher relatesTo = RELATES_TO.matcher(xml);
        if (relatesTo.find() && !messageId.equals(unescape(relatesTo.group(1)).trim())) {
            return;
        }
        Matcher match = PROBE_MATCH.matcher(xml);
        while (match.find()) {
            String body = match.group(1);

            String name = null;
            String scopes = firstGroup(SCOPES, body);
            if (scopes != null) {
                for (String scope : scopes.trim().split("\\s+")) {
                    if (scope.startsWith(NAME_SCOPE)) {
                        name = decode(scope.substring(NAME_SCOPE.length()));
                        break;
                    }
                }
            }

            String serviceUrl = null;
            String xAddrs = firstGroup(XADDRS, body);
            if (xAddrs != null && !xAddrs.trim().isEmpty()) {
                serviceUrl = xAddrs.trim().split("\\s+")[0];
            }

            String address = sourceAddress;
            if (serviceUrl != null) {
                try {
                    String host = new URI(serviceUrl).getHost();
                    if (host != null) {
                        address = host;
                    }
                } catch (URISyntaxException e) {
                    Log.w(TAG, "bad XAddrs: " + serviceUrl);
                }
            }

            devices.add(new Device(name, address, serviceUrl));
        }
    }

    private static String firstGroup(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? unescape(matcher.group(1)) : null;
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
