/*
 * Part of a stand-in for the outside servers the app calls (the movie API, the user server, the
 * movie listing pages and the poster images); test tooling, not part of the app. This class
 * plays the movie API, the poster images, the file naming the listing page, and that listing
 * page, all computed from movies.json.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import stubs.server.StandInServer.Request;
import stubs.server.StandInServer.Response;

final class MovieSites {
    static final String LISTING_URL = "http://listing.example/html/gndy/index.html";
    private static final String JSON = "application/json; charset=utf-8";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, JsonObject> byId = new LinkedHashMap<>(); // in file order; read-only after load

    static MovieSites load() throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("movies.json")) {
            if (in == null) {
                throw new IOException("movies.json not found on the classpath next to StandInServer");
            }
            MovieSites sites = new MovieSites();
            JsonArray all = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonArray.class);
            for (JsonElement e : all) {
                JsonObject movie = e.getAsJsonObject();
                sites.byId.put(movie.get("id").getAsString(), movie);
            }
            return sites;
        }
    }

    // ---- movie API (https://api.douban.com) ----

    Response api(Request r) {
        String path = r.path.length() > 1 && r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        if (path.equals("/v2/movie/in_theaters")) {
            return page(new ArrayList<>(byId.values()), r, "正在上映的电影");
        }
        if (path.equals("/v2/movie/search")) {
            String q = r.query.getOrDefault("q", "").trim();
            String needle = q.toLowerCase(Locale.ROOT);
            List<JsonObject> found = byId.values().stream().filter(m -> !needle.isEmpty()
                    && (contains(m, "title", needle) || contains(m, "original_title", needle)))
                    .collect(Collectors.toList());
            return page(found, r, "搜索 \"" + q + "\" 的结果");
        }
        if (path.startsWith("/v2/movie/subject/")) {
            JsonObject movie = byId.get(path.substring("/v2/movie/subject/".length()));
            return movie != null ? json(200, subject(movie))
                    : Response.of(404, JSON, "{\"msg\":\"movie_not_found\",\"code\":5000}");
        }
        return Response.of(404, JSON, "{\"msg\":\"uri_not_found\",\"code\":1001}");
    }

    private static boolean contains(JsonObject movie, String field, String needle) {
        JsonElement value = movie.get(field);
        return value != null && value.getAsString().toLowerCase(Locale.ROOT).contains(needle);
    }

    private static Response page(List<JsonObject> movies, Request r, String title) {
        int start = Math.max(0, Math.min(intParam(r, "start", 0), movies.size()));
        int end = Math.min(movies.size(), start + Math.max(0, intParam(r, "count", 20)));
        JsonArray subjects = new JsonArray();
        for (JsonObject m : movies.subList(start, end)) {
            subjects.add(subject(m));
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("count", end - start);
        envelope.addProperty("start", start);
        envelope.addProperty("total", movies.size());
        envelope.add("subjects", subjects);
        envelope.addProperty("title", title);
        return json(200, envelope);
    }

    private static int intParam(Request r, String name, int fallback) {
        try {
            return Integer.parseInt(r.query.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The API's subject object: the movie's own fields, its rating object, images and alt. */
    private static JsonObject subject(JsonObject movie) {
        String id = movie.get("id").getAsString();
        JsonObject s = new JsonObject();
        for (Map.Entry<String, JsonElement> field : movie.entrySet()) {
            if (field.getKey().equals("listing")) {
                continue; // the listing page's own text for the movie, not an API field
            }
            if (field.getKey().equals("rating")) {
                double average = Math.round(field.getValue().getAsDouble() * 10) / 10.0;
                JsonObject rating = new JsonObject();
                rating.addProperty("max", 10);
                rating.addProperty("average", average);
                rating.addProperty("stars", String.valueOf(Math.round(average) * 5)); // half stars x 10
                rating.addProperty("min", 0);
                s.add("rating", rating);
            } else {
                s.add(field.getKey(), field.getValue());
            }
        }
        s.addProperty("subtype", "movie");
        String poster = "http://img.example/poster/" + id + ".png";
        JsonObject images = new JsonObject();
        images.addProperty("small", poster);
        images.addProperty("medium", poster);
        images.addProperty("large", poster);
        s.add("images", images);
        s.addProperty("alt", "https://movie.example/subject/" + id + "/");
        return s;
    }

    private static Response json(int status, JsonElement body) {
        return Response.of(status, JSON, GSON.toJson(body));
    }

    // ---- posters (http://img.example/poster/<id>.png) ----

    Response poster(Request r) {
        if (!r.path.startsWith("/poster/") || !r.path.endsWith(".png")) {
            return Response.notFound();
        }
        String id = r.path.substring("/poster/".length(), r.path.length() - ".png".length());
        if (!byId.containsKey(id)) {
            return Response.notFound();
        }
        // Every poster is a flat 60 by 90 image filled with one colour derived from the id. A real
        // poster service returns the movie's actual artwork.
        int[] pixels = new int[60 * 90];
        Arrays.fill(pixels, posterColour(id));
        return Response.of(200, "image/png", StandInServer.png(60, 90, pixels));
    }

    /** Hue steps by the golden ratio per id, brightness by id mod 3, so neighbouring ids differ clearly. */
    static int posterColour(String id) {
        long n = Math.abs((long) id.hashCode());
        double hue = (n * 0.6180339887498949) % 1.0 * 6;
        double v = new double[] {0.95, 0.75, 0.55}[(int) (n % 3)];
        double s = 0.65;
        double f = hue - Math.floor(hue);
        double p = v * (1 - s);
        double q = v * (1 - s * f);
        double t = v * (1 - s * (1 - f));
        double[][] sectors = {{v, t, p}, {q, v, p}, {p, v, t}, {p, q, v}, {t, p, v}, {v, p, q}};
        double[] rgb = sectors[(int) hue % 6];
        return (int) (rgb[0] * 255) << 16 | (int) (rgb[1] * 255) << 8 | (int) (rgb[2] * 255);
    }

    // ---- the listing of downloadable movies ----

    Response serverFile(Request r) {
        if (!r.path.equals("/example-user/TestQuickStart/raw/master/moviesServer.txt")) {
            return Response.notFound();
        }
        return Response.text(200, LISTING_URL + "\n");
    }

    Response listing(Request r) {
        if (!r.path.equals("/html/gndy/index.html")) {
            return Response.notFound();
        }
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html>\n<head>\n")
                .append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=gb2312\">\n")
                .append("<title>最新电影下载</title>\n</head>\n<body>\n")
                .append("<div class=\"nav\"><a href=\"/index.html\">首页</a> ")
                .append("<a href=\"/html/gndy/oumei/index.html\">本周推荐《导航链接》</a></div>\n")
                .append("<div class=\"co_content8\">\n<ul>\n");
        for (JsonObject m : byId.values()) {
            String genre = m.getAsJsonArray("genres").get(0).getAsString();
            String text = m.has("listing") ? m.get("listing").getAsString()
                    : m.get("year").getAsString() + "年" + genre + "片《" + m.get("title").getAsString() + "》HD中英双字";
            html.append("<li><a href=\"/html/").append(m.get("id").getAsString()).append(".html\">")
                    .append(text).append("</a></li>\n");
        }
        html.append("</ul>\n</div>\n<div class=\"footer\"><a href=\"/about.html\">关于本站</a></div>\n")
                .append("</body>\n</html>\n");
        return Response.of(200, "text/html; charset=gb2312", html.toString().getBytes(Charset.forName("GB2312")));
    }
}
