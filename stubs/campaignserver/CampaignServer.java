// Stand-in for the app messages (campaign) server, which can't be had: JDK only, started by hand.
// It speaks the app's protocol on POST /api (the request body is the AES-encrypted JSON, the answer
// Base64 of the AES-encrypted JSON, both with the app's secret key), answers get_history from what it
// has seen of the device (a new one: 0 days, 0 runs), serves the campaigns of a JSON file (the array
// that get_data hands over) and their images from a folder under /images/, and prints every request,
// impressions, clicks and downloads among them.
//
//   java -cp target/classes campaignserver.CampaignServer SECRET_KEY campaigns.json images/ [port]
package campaignserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CampaignServer {
    private static final long DAY = 24L * 3600 * 1000;

    /** Every request's method and body, in the order received. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final SecretKeySpec mKey;
    private final File mCampaigns;
    private final File mImages;
    private final Map<String, long[]> mDevices = new HashMap<String, long[]>(); // first seen, runs
    private final HttpServer mServer;

    public CampaignServer(String secretKey, File campaigns, File images, int port) throws IOException {
        mKey = new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "AES");
        mCampaigns = campaigns;
        mImages = images;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/api", this::api);
        mServer.createContext("/images/", this::image);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void api(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String request = new String(cipher(Cipher.DECRYPT_MODE, readAll(exchange.getRequestBody())), StandardCharsets.UTF_8);
            String method = field(request, "method");
            received.add(method + " " + request);
            System.out.println("campaign server: " + method + " " + request);
            answer = answer(method, field(request, "applicationODIN"));
        } catch (Exception e) {
            answer = "{\"error\":1}";
        }
        byte[] body = Base64.getEncoder().encode(cipher(Cipher.ENCRYPT_MODE, answer.getBytes(StandardCharsets.UTF_8)));
        send(exchange, 200, body);
    }

    private synchronized String answer(String method, String device) throws IOException {
        long[] seen = mDevices.get(device);
        if (seen == null) {
            seen = new long[] {System.currentTimeMillis(), 0};
            mDevices.put(device, seen);
        }
        switch (method) {
            case "get_history":
                return "{\"error\":0,\"data\":{\"days\":" + (System.currentTimeMillis() - seen[0]) / DAY + ",\"runs\":" + seen[1] + "}}";
            case "get_data":
                seen[1]++;
                return "{\"error\":0,\"data\":" + new String(Files.readAllBytes(mCampaigns.toPath()), StandardCharsets.UTF_8) + "}";
            case "get_service_info":
                return "{\"error\":0,\"installed_list\":[],\"promotion_list\":[]}";
            case "add_impression":
            case "add_click":
            case "add_download":
                return "{\"error\":0}";
            default:
                return "{\"error\":2}";
        }
    }

    private void image(HttpExchange exchange) throws IOException {
        File file = new File(mImages, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private byte[] cipher(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, mKey);
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The value of a top-level string field of the flat JSON the app sends. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: CampaignServer SECRET_KEY campaigns.json images/ [port]");
            System.exit(2);
        }
        new CampaignServer(args[0], new File(args[1]), new File(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 80);
        System.out.println("campaign server: listening on 127.0.0.1");
    }
}
