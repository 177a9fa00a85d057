// Plain stand-in of the image-processing web service, for the example; JDK only, on 127.0.0.1:
// java stubs/ProcessingServer.java PORT. Answers each POST 200 with each multipart part's name, file
// name, type, size and JPEG density, or a raw body's type and size. It checks no licence key.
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
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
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
        return ", JFIF density " + (jpeg.charAt(14) << 8 | jpeg.charAt(15)) + (jpeg.charAt(13) == 1 ? " dpi" : " units " + (int) jpeg.charAt(13));
    }
}
