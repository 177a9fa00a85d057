// Plain stand-in of the image-processing web service, not the real one, for the example: JDK only.
// Run: java stubs/ProcessingServer.java PORT (on 127.0.0.1). Each POST is answered 200 with what it
// got: each multipart part's name, file name, content type, size and, for a JPEG, its JFIF density;
// for a raw body its type and size. It checks no licence key.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessingServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            // ISO-8859-1 keeps one char a byte, so sizes and JFIF offsets hold.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            StringBuilder answer = new StringBuilder();
            int boundary = type.indexOf("boundary=");
            if (type.startsWith("multipart/") && boundary > 0) {
                for (String part : body.split(Pattern.quote("--" + type.substring(boundary + 9)))) {
                    int end = part.indexOf("\r\n\r\n");
                    if (end < 0) {
                        continue;
                    }
                    String headers = part.substring(0, end);
                    String content = part.substring(end + 4, part.length() - 2);
                    answer.append(find(headers, "[; ]name=\"([^\"]*)\"")).append(' ')
                            .append(find(headers, "filename=\"([^\"]*)\"")).append(' ')
                            .append(find(headers, "(?i)content-type: *(\\S+)")).append(' ')
                            .append(content.length()).append(" bytes").append(density(content)).append('\n');
                }
            } else {
                answer.append(type).append(' ').append(body.length()).append(" bytes\n");
            }
            byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 200 : 405, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        System.out.println("Processing stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : "-";
    }

    // SOI, then a JFIF APP0 segment: units at 13 (1 dpi, 2 dots per cm), X density at 14 and 15.
    private static String density(String jpeg) {
        if (jpeg.length() < 18 || !jpeg.startsWith("\u00ff\u00d8\u00ff\u00e0") || !jpeg.startsWith("JFIF\0", 6)) {
            return "";
        }
        String units = jpeg.charAt(13) == 1 ? " dpi" : jpeg.charAt(13) == 2 ? " dots/cm" : " (aspect only)";
        return ", JFIF density " + (jpeg.charAt(14) << 8 | jpeg.charAt(15)) + units;
    }
}
