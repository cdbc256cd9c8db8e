/*
 * Stand-in für das andere App, das den Automatisierungs-Endpunkt http://localhost:8765/Boot
 * anbietet (kein Teil des Apps): beantwortet jeden Aufruf mit 200 und zeigt ihn an.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class Automatisierung {
    public static HttpServer starten() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/", anfrage -> {
            System.out.println("  [Automatisierung] " + anfrage.getRequestMethod() + " " + anfrage.getRequestURI());
            anfrage.sendResponseHeaders(200, -1);
            anfrage.close();
        });
        server.start();
        return server;
    }
}
