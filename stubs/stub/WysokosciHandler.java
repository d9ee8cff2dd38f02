// Stand-in for the maker's elevation-data server (part of the stub server, see StubServer): the elevation
// package list /wysokosci/lista_wysokosci.xml read by d3.pobierz.c_pobierz_Opcje, built from the packages in
// <folder>/wysokosci/<package>/ (same layout and pakiet.properties as MapyHandler), and their files under
// /wysokosci/pliki/<package>/<file>.
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class WysokosciHandler {

    final StubServer server;

    public WysokosciHandler(StubServer server) {
        this.server = server;
        server.http.createContext("/wysokosci/", this::wysokosci);
    }

    void wysokosci(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/wysokosci/lista_wysokosci.xml"))
            StubServer.send(ex, 200, MapyHandler.lista(server, "wysokosci", "/wysokosci/pliki", null));
        else if (path.startsWith("/wysokosci/pliki/"))
            MapyHandler.plik(server, ex, "wysokosci/" + path.substring("/wysokosci/pliki/".length()));
        else
            StubServer.send(ex, 404, "");
    }
}
