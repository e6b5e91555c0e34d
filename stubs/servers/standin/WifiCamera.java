/*
 * Stand-in for a home Wi-Fi IP camera ("IPC-" access point), the device that adding a home camera
 * talks to: HTTP snapshot at /jpgmulreq/1/image.jpg, WS-Discovery answers (ONVIF name scope and
 * device service URL), and POST /wifi that takes the home network's ssid and password.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * The camera on 127.0.0.1: an HTTP server and a WS-Discovery responder.
 */
public class WifiCamera implements HttpHandler, Runnable {

    public static final String DEFAULT_NAME = "IPC-T12000";
    private static final Pattern MESSAGE_ID = Pattern.compile("<([\\w.-]+:)?MessageID(\\s[^>]*)?>([^<]*)<");
    private static final Pattern PROBE = Pattern.compile("<([\\w.-]+:)?Probe[\\s/>]");

    private final String name;
    private final String endpoint = "urn:uuid:" + UUID.randomUUID();
    private final HttpServer http;
    private final DatagramSocket udp;
    private volatile String lastSsid;
    private volatile String lastPassword;
    private final AtomicInteger snapshots = new AtomicInteger();

    private WifiCamera(String name, int httpPort, int discoveryPort) throws IOException {
        this.name = name;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(new InetSocketAddress(local, discoveryPort));
        http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/", this);
        http.start();
        Thread responder = new Thread(this, "wificam-discovery");
        responder.setDaemon(true);
        responder.start();
    }

    /** Starts the camera named IPC-T12000 on HTTP port 80 and discovery port 3702. */
    public static WifiCamera start() throws IOException {
        return start(DEFAULT_NAME, 80, 3702);
    }

    /** Starts the camera on 127.0.0.1; a port of 0 takes a free one (see httpPort, discoveryPort). */
    public static WifiCamera start(String name, int httpPort, int discoveryPort) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new WifiCamera(name, httpPort, discoveryPort);
    }

    public void stop() {
        udp.close();
        http.stop(0);
    }

    public String name() { return name; }
    public int httpPort() { return http.getAddress().getPort(); }
    public int discoveryPort() { return udp.getLocalPort(); }
    /** The device service URL given in XAddrs; step 2 posts to /wifi on its host and port. */
    public String serviceUrl() { return "http://127.0.0.1:" + httpPort() + "/onvif/device_service"; }
    /** What the last accepted POST /wifi carried, or null before one came. */
    public String lastSsid() { return lastSsid; }
    public String lastPassword() { return lastPassword; }
    public int snapshotCount() { return snapshots.get(); }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        // Any other path or method gets a 404 with no body, and that includes the
        // /onvif/device_service URL that discovery advertises in XAddrs. An ONVIF device answers
        // SOAP device requests at that address.
        int code = 404;
        byte[] body = new byte[0];
        if (path.equals("/jpgmulreq/1/image.jpg") && method.equals("GET")) {
            code = 200;
            body = snapshot(snapshots.incrementAndGet());
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        } else if (path.equals("/wifi") && method.equals("POST")) {
            code = wifi(readAll(exchange.getRequestBody()));
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Takes ssid and password (empty for an open network) from a form body; 400 without ssid. */
    private int wifi(String form) throws IOException {
        String ssid = null;
        String password = "";
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (key.equals("ssid")) {
                ssid = value;
            } else if (key.equals("password")) {
                password = value;
            }
        }
        if (ssid == null || ssid.isEmpty()) {
            return 400;
        }
        lastPassword = password;
        lastSsid = ssid;
        return 200;
    }

    private byte[] snapshot(int number) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2E5E8C));
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
        g.drawString(name + " #" + number, 20, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Answers every Probe to its sender until stop. */
    @Override
    public void run() {
        byte[] buffer = new byte[65535];
        while (!udp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                udp.receive(packet);
                String xml = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                Matcher id = MESSAGE_ID.matcher(xml);
                if (!PROBE.matcher(xml).find() || !id.find()) {
                    continue;
                }
                byte[] answer = probeMatches(id.group(3).trim()).getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!udp.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** relatesTo is the probe's MessageID as written (escaped) in its XML. */
    private String probeMatches(String relatesTo) throws IOException {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
                + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
                + "<SOAP-ENV:Header>"
                + "<wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID>"
                + "<wsa:RelatesTo>" + relatesTo + "</wsa:RelatesTo>"
                + "<wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</wsa:Action>"
                + "</SOAP-ENV:Header>"
                + "<SOAP-ENV:Body><d:ProbeMatches><d:ProbeMatch>"
                + "<wsa:EndpointReference><wsa:Address>" + endpoint + "</wsa:Address></wsa:EndpointReference>"
                + "<d:Types>dn:NetworkVideoTransmitter</d:Types>"
                + "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/"
                + URLEncoder.encode(name, "UTF-8") + "</d:Scopes>"
                + "<d:XAddrs>" + serviceUrl() + "</d:XAddrs>"
                + "<d:MetadataVersion>1</d:MetadataVersion>"
                + "</d:ProbeMatch></d:ProbeMatches></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            out.write(chunk, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Arguments: [name [httpPort [discoveryPort]]]; runs until killed. */
    public static void main(String[] args) throws Exception {
        WifiCamera camera = start(args.length > 0 ? args[0] : DEFAULT_NAME,
                args.length > 1 ? Integer.parseInt(args[1]) : 80,
                args.length > 2 ? Integer.parseInt(args[2]) : 3702);
        System.out.println("WifiCamera " + camera.name() + ": snapshot http://127.0.0.1:" + camera.httpPort()
                + "/jpgmulreq/1/image.jpg, discovery udp 127.0.0.1:" + camera.discoveryPort());
        Thread.currentThread().join();
    }
}
