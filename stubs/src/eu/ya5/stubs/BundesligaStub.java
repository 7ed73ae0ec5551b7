/*
 * Replaces api.openligadb.de for the two calls of BundesligaActivity. stubs/data/bundesliga/season.json
 * holds all matches of the running season (from July to June) in OpenLigaDB's getmatchdata shape (group, team1/team2, matchIsFinished,
 * matchResults with resultTypeID 2 = final score).
 *   GET /getmatchdata/bl1            the current matchday of the running season: the first one with an
 *                                    unfinished match, else the last one
 *   GET /getbltable/bl1/<season>     the table computed from that season's finished matches (3/1/0
 *                                    points; sorted by points, goal difference, goals), [] for any other
 *                                    season, like the real service for a season without data
 */
package eu.ya5.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BundesligaStub implements HttpHandler {
    final Path dir;

    public BundesligaStub(Path dir) { this.dir = dir; }

    @Override public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            JSONArray answer;
            if (path.equals("/getmatchdata/bl1")) answer = currentMatchday();
            else if (path.matches("/getbltable/bl1/\\d{4}")) answer = table(path.substring(path.lastIndexOf('/') + 1));
            else { exchange.sendResponseHeaders(404, -1); return; }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        } catch (Exception broken) {
            exchange.sendResponseHeaders(500, -1);
        } finally { exchange.close(); }
    }

    /** The running season (it starts in July) is the one in season.json; other seasons have no data. */
    JSONArray season(String season) throws Exception {
        LocalDate today = LocalDate.now();
        int running = today.getYear() - (today.getMonthValue() < 7 ? 1 : 0);
        Path file = dir.resolve("season.json");
        return season.equals(String.valueOf(running)) ? new JSONArray(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) : new JSONArray();
    }

    JSONArray currentMatchday() throws Exception {
        LocalDate today = LocalDate.now();
        JSONArray all = season(String.valueOf(today.getYear() - (today.getMonthValue() < 7 ? 1 : 0)));
        int current = Integer.MAX_VALUE, last = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject match = all.getJSONObject(i); int day = match.getJSONObject("group").getInt("groupOrderID");
            last = Math.max(last, day);
            if (!match.getBoolean("matchIsFinished")) current = Math.min(current, day);
        }
        if (current == Integer.MAX_VALUE) current = last;
        JSONArray answer = new JSONArray();
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getJSONObject("group").getInt("groupOrderID") == current) answer.put(all.getJSONObject(i));
        return answer;
    }

    /** Every team of the season gets a row, also one without a finished match yet. */
    JSONArray table(String season) throws Exception {
        JSONArray all = season(season);
        Map<Integer, JSONObject> rows = new LinkedHashMap<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject match = all.getJSONObject(i);
            JSONObject home = row(rows, match.getJSONObject("team1")), away = row(rows, match.getJSONObject("team2"));
            if (!match.getBoolean("matchIsFinished")) continue;
            JSONArray results = match.getJSONArray("matchResults");
            for (int r = 0; r < results.length(); r++) {
                JSONObject result = results.getJSONObject(r);
                if (result.getInt("resultTypeID") != 2) continue;
                count(home, result.getInt("pointsTeam1"), result.getInt("pointsTeam2"));
                count(away, result.getInt("pointsTeam2"), result.getInt("pointsTeam1"));
            }
        }
        List<JSONObject> sorted = new ArrayList<>(rows.values());
        sorted.sort(Comparator.<JSONObject>comparingInt(t -> -t.optInt("points")).thenComparingInt(t -> -t.optInt("goalDiff")).thenComparingInt(t -> -t.optInt("goals")));
        return new JSONArray(sorted);
    }

    static JSONObject row(Map<Integer, JSONObject> rows, JSONObject team) throws Exception {
        JSONObject row = rows.get(team.getInt("teamId"));
        if (row == null) {
            row = new JSONObject().put("teamInfoId", team.getInt("teamId")).put("teamName", team.getString("teamName"))
                .put("points", 0).put("opponentGoals", 0).put("goals", 0).put("matches", 0).put("won", 0).put("lost", 0).put("draw", 0).put("goalDiff", 0);
            rows.put(team.getInt("teamId"), row);
        }
        return row;
    }

    static void count(JSONObject row, int goals, int against) throws Exception {
        String outcome = goals > against ? "won" : goals == against ? "draw" : "lost";
        row.put(outcome, row.getInt(outcome) + 1).put("matches", row.getInt("matches") + 1)
            .put("goals", row.getInt("goals") + goals).put("opponentGoals", row.getInt("opponentGoals") + against)
            .put("goalDiff", row.getInt("goalDiff") + goals - against)
            .put("points", row.getInt("points") + (goals > against ? 3 : goals == against ? 1 : 0));
    }
}
