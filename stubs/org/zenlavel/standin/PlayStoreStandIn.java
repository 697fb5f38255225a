/*
 * Stand-in for the app store's (Google Play's) purchase and delivery answers, served through
 * HttpsStandIn at android.clients.google.com. Every purchase request is answered with no delivery
 * token and every delivery request with status 3, "not purchased": the game is never owned here.
 * Sign-in (/auth) and the details of a listing (/fdfe/details) are files in the stand-in's folder.
 */
package org.zenlavel.standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class PlayStoreStandIn {
    private PlayStoreStandIn() {}

    static void register() {
        // ResponseWrapper{1 payload{4 buyResponse{}}}
        HttpsStandIn.handle("/fdfe/purchase", exchange -> answer(exchange, field(1, field(4, new byte[0]))));
        // ResponseWrapper{1 payload{21 deliveryResponse{1 status = 3}}}
        HttpsStandIn.handle("/fdfe/delivery", exchange -> answer(exchange, field(1, field(21, new byte[] {0x08, 3}))));
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        try (exchange) {
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** A length-delimited protocol buffers field. */
    private static byte[] field(int number, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        varint(out, (number << 3) | 2);
        varint(out, body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private static void varint(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7f) != 0) {
            out.write((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }
}
