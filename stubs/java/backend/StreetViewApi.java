/*
 * Backend stand-in (see BackendStub): url_streetview_signature, which signs the path and query of
 * a url_street_view address (HMAC-SHA1 with the stand-in's own secret, URL-safe Base64), and, in
 * place of the Street View imagery service, the url_street_view image itself: for a correctly
 * signed address, a plain PNG of the asked size in one solid colour picked from the location, so
 * that it changes with it; 403 otherwise.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

class StreetViewApi {

    private static final byte[] SECRET = "movit-stand-in-street-view-secret".getBytes(StandardCharsets.UTF_8);

    StreetViewApi(BackendStub stub) {
        stub.privateRoute("app/streetview/signature", (body, user) ->
                Map.of("signature", sign(body.path("path").asText(), body.path("q").asText())));
    }

    static String sign(String path, String query) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
            return Base64.getUrlEncoder().encodeToString(mac.doFinal((path + "?" + query).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** GET url_street_view + "&signature=...": the placeholder image, or 403 when the signature doesn't match. */
    static void image(HttpExchange exchange) throws IOException {
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        int signed = query.lastIndexOf("&signature=");
        byte[] reply = new byte[0];
        int status = 403;
        if (signed >= 0 && query.substring(signed + 11).equals(sign(exchange.getRequestURI().getRawPath(), query.substring(0, signed)))) {
            String size = parameter(query, "size", "600x300");
            int width = Integer.parseInt(size.split("x")[0]);
            int height = Integer.parseInt(size.split("x")[1]);
            int[] pixels = new int[width * height];
            Arrays.fill(pixels, java.awt.Color.HSBtoRGB(Math.floorMod(parameter(query, "location", "").hashCode(), 360) / 360f, 0.45f, 0.8f));
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            reply = png.toByteArray();
            status = 200;
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        }
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String parameter(String query, String name, String fallback) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return fallback;
    }
}
