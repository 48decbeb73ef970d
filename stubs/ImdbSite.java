/*
 * A stand-in for the imdb.com website, for running and testing the library here, where no network
 * reaches imdb.com. It is not the website: a small HTTP server on this machine that a JVM started
 * with -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT reaches in place of any host. It answers
 * by the request's path: a page file it holds under its pages folder, a blank picture for
 * /images/..., and /find computed from the names of the pages it holds.
 *
 * Start: java stubs/ImdbSite.java PORT [PAGES_FOLDER]   (the folder defaults to stubs/pages)
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ImdbSite
{
    private static final Pattern TITLE_NAME = Pattern.compile("<title>(.*?)( \\([^)]*\\))?</title>");
    private static final Pattern PERSON_NAME = Pattern.compile("<strong class=\"title\">([^<]*)<");
    private static final Pattern FILMOGRAPHY = Pattern.compile("<a name=\"[^\"]+\">([^<]+)</a> *- *filmography");

    private final File pages;
    private final HttpServer server;
    private final byte[] picture;

    public ImdbSite(int port, File pages) throws IOException
    {
        this.pages = pages;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Every /images/ request gets this same blank 100x150 PNG, whatever picture it names,
        // unlike imdb.com, which serves the picture asked for.
        ImageIO.write(new BufferedImage(100, 150, BufferedImage.TYPE_INT_RGB), "png", png);
        picture = png.toByteArray();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public static void main(String[] args) throws IOException
    {
        ImdbSite site = new ImdbSite(Integer.parseInt(args[0]),
                new File(args.length > 1 ? args[1] : "stubs/pages"));
        System.out.println("imdb.com stand-in on port " + site.getPort() + ", pages from " + site.pages);
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/find"))
        {
            find(exchange);
            return;
        }
        byte[] body = null;
        File file = new File(pages, path);
        if (path.startsWith("/images/"))
        {
            body = picture;
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        }
        else if (file.isFile())
        {
            body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        }
        send(exchange, body == null ? 404 : 200, body);
    }

    private void send(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null)
            exchange.getResponseBody().write(body);
        exchange.close();
    }

    /**
     * Answers find?s=KIND&mx=MOST&q=TEXT: held pages whose name holds TEXT (ignoring case), or a
     * redirect to the one page whose name equals it.
     */
    private void find(HttpExchange exchange) throws IOException
    {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (query == null ? "" : query).split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String kind = params.getOrDefault("s", "all");
        int most = Integer.parseInt(params.getOrDefault("mx", "20"));
        String text = params.getOrDefault("q", "").toLowerCase();

        // each result: its reference, its name, and the text shown after the name
        List<String[]> found = new Vector<>();
        if (!kind.equals("nm"))
        {
            for (String id : held("title"))
            {
                String page = read("title/" + id + "/combined");
                Matcher m = TITLE_NAME.matcher(page);
                if (m.find() && (!kind.equals("ep") || page.contains("<b class=\"ch\">TV Series:</b>")))
                    found.add(new String[] { "/title/" + id + "/", m.group(1),
                            m.group(2) == null ? "" : m.group(2) });
            }
        }
        if (kind.equals("nm") || kind.equals("all"))
        {
            for (String id : held("name"))
            {
                String page = read("name/" + id + "/maindetails");
                Matcher m = PERSON_NAME.matcher(page);
                Matcher f = FILMOGRAPHY.matcher(page);
                if (m.find())
                    found.add(new String[] { "/name/" + id + "/", m.group(1).trim(),
                            f.find() ? "(" + f.group(1) + ")" : "" });
            }
        }
        found.removeIf(result -> !result[1].toLowerCase().contains(text));
        List<String[]> exact = new Vector<>(found);
        exact.removeIf(result -> !result[1].equalsIgnoreCase(text));
        found = found.subList(0, Math.min(most, found.size()));
        if (exact.size() == 1)
        {
            exchange.getResponseHeaders().set("Location", "http://www.imdb.com" + exact.get(0)[0]);
            send(exchange, 302, null);
            return;
        }

        StringBuilder html = new StringBuilder("<html><head><title>IMDb Search</title></head><body>\n");
        html.append("<p>A search for \"").append(text).append("\" found ").append(found.size()).append(" results</p>\n");
        html.append("<p><b>Displaying ").append(found.size()).append(" Results</b></p><ol>");
        for (String[] result : found)
        {
            if (result[0].startsWith("/title/"))
                html.append("<li><a href=\"").append(result[0]).append("combined\">").append(result[1])
                        .append("</a>").append(result[2]).append("</li>");
            else
                html.append("<li><a href=\"").append(result[0]).append("maindetails\">").append(result[1])
                        .append("</a> <small>").append(result[2]).append("</small></li>");
        }
        html.append("</ol>\n</body></html>\n");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        send(exchange, 200, html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private List<String> held(String folder)
    {
        String[] ids = new File(pages, folder).list();
        if (ids == null)
            return List.of();
        Arrays.sort(ids);
        return Arrays.asList(ids);
    }

    private String read(String path) throws IOException
    {
        File file = new File(pages, path);
        return file.isFile() ? Files.readString(file.toPath()) : "";
    }
}
