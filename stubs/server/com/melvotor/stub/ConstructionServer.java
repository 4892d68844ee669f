/*
 * Stand-in for the construction API server and its SMS gateway (neither can be had here). The app's
 * fixed addresses reach it as an HTTP proxy (http.proxyHost / http.proxyPort), so it reads absolute-form
 * request lines. It answers the CM/login/* form posts on its own data set (stubs/data/construction.json),
 * keeps progress, reports and sign-ins in memory, and draws the images under /CM itself.
 */
package com.melvotor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConstructionServer {
    private final HttpServer server;
    private final JSONObject data;
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Integer> status = new HashMap<>();
    private final Random random = new Random();

    public ConstructionServer(int port, Path dataFile) throws Exception {
        data = new JSONObject(Files.readString(dataFile));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public ConstructionServer start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The code the SMS gateway last sent to this phone, as its owner would read it. */
    public synchronized String smsCode(String phone) {
        return codes.get(phone);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            serve(ex);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void serve(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (ex.getRequestMethod().equals("GET") && path.startsWith("/CM/")) {
            send(ex, "image/png", image(path));
            return;
        }
        Map<String, String> p = form(ex);
        JSONObject reply = new JSONObject().put("code", 200).put("msg", "成功");
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "getverificationCode": {
                String phone = p.getOrDefault("phone", "");
                if (user(phone) == null) { send(ex, error(404, "该手机号未开通")); return; }
                String code = String.format("%06d", random.nextInt(1_000_000));
                codes.put(phone, code);
                System.out.println("[SMS] " + phone + ": " + code);
                break;
            }
            case "login": {
                String phone = p.getOrDefault("phone", "");
                JSONObject user = user(phone);
                if (user == null || !p.getOrDefault("code", "").equals(codes.get(phone))) {
                    send(ex, error(500, "验证码错误"));
                    return;
                }
                codes.remove(phone);
                String token = UUID.randomUUID().toString();
                tokens.put(token, phone);
                reply.put("data", new JSONObject().put("token", token).put("phone", phone)
                        .put("name", user.getString("name")).put("photo", user.getString("photo"))
                        .put("role", user.getString("role")).put("prolist", projects(user)));
                break;
            }
            case "getProjectList": {
                JSONObject user = signedIn(p);
                if (user == null) { send(ex, error(401, "登录已失效，请重新登录")); return; }
                reply.put("data", projects(user));
                break;
            }
            case "getProjectDetail": {
                JSONObject project = project(p.get("id"));
                reply.put("data", project == null ? JSONObject.NULL : project.get("detail"));
                break;
            }
            case "statisticsList": {
                JSONObject project = project(p.get("id"));
                JSONArray groups = new JSONArray();
                for (JSONObject g : each(project == null ? new JSONArray() : project.getJSONArray("groups"))) {
                    JSONArray subjects = new JSONArray();
                    for (JSONObject s : each(g.getJSONArray("subjects"))) {
                        if (type(s).equals(p.get("type"))) subjects.put(subject(s));
                    }
                    if (subjects.length() > 0) groups.put(new JSONObject().put("name", g.get("name"))
                            .put("subjectVo", subjects));
                }
                reply.put("data", groups);
                break;
            }
            case "updateList": {
                if (signedIn(p) == null) { send(ex, error(401, "登录已失效，请重新登录")); return; }
                JSONObject project = project(p.get("id"));
                JSONArray list = new JSONArray();
                for (JSONObject g : each(project == null ? new JSONArray() : project.getJSONArray("groups"))) {
                    for (JSONObject s : each(g.getJSONArray("subjects"))) {
                        if (!type(s).equals("1")) list.put(subject(s));
                    }
                }
                boolean open = false;
                for (JSONObject s : each(list)) open |= s.getInt("status") != 0;
                reply.put("status", open ? 1 : 0).put("data", list);
                break;
            }
            case "update": {
                if (signedIn(p) == null) { send(ex, error(401, "登录已失效，请重新登录")); return; }
                JSONObject subject = findSubject(p.get("subid"));
                BigDecimal today;
                try {
                    today = new BigDecimal(p.getOrDefault("todaycom", ""));
                } catch (NumberFormatException e) {
                    send(ex, error(500, "更新米数格式错误"));
                    return;
                }
                if (subject == null) { send(ex, error(404, "施工部位不存在")); return; }
                subject.put("todaycom", today.toPlainString()).put("content", p.getOrDefault("content", ""))
                        .put("acccom", new BigDecimal(subject.getString("acccom")).add(today).toPlainString());
                status.put(subject.getString("id"), 2);
                break;
            }
            case "Reportto": {
                if (signedIn(p) == null) { send(ex, error(401, "登录已失效，请重新登录")); return; }
                for (String id : p.getOrDefault("subid", "").split(",")) {
                    if (findSubject(id) != null) status.put(id, 0);
                }
                break;
            }
            case "logout":
                tokens.remove(p.getOrDefault("token", ""));
                break;
            case "versionupdate":
                reply.put("data", data.getJSONObject("release"));
                break;
            default:
                { send(ex, error(404, "接口不存在")); return; }
        }
        send(ex, reply);
    }

    /** 2: not started, 1: complete, 0: under construction (the type statisticsList is asked for). */
    private static String type(JSONObject s) throws Exception {
        BigDecimal done = new BigDecimal(s.getString("acccom"));
        if (done.signum() == 0) return "2";
        return done.compareTo(new BigDecimal(s.getString("projectsum"))) >= 0 ? "1" : "0";
    }

    private JSONObject subject(JSONObject s) throws Exception {
        BigDecimal speed = new BigDecimal(s.getString("acccom"))
                .divide(new BigDecimal(s.getString("projectsum")), 4, BigDecimal.ROUND_DOWN);
        return new JSONObject(s.toString()).put("todaycom", s.optString("todaycom", "0"))
                .put("speed", speed.min(BigDecimal.ONE).toPlainString())
                .put("status", status.getOrDefault(s.getString("id"), 1));
    }

    private JSONObject findSubject(String id) throws Exception {
        for (JSONObject project : each(data.getJSONArray("projects"))) {
            for (JSONObject g : each(project.getJSONArray("groups"))) {
                for (JSONObject s : each(g.getJSONArray("subjects"))) {
                    if (s.getString("id").equals(id)) return s;
                }
            }
        }
        return null;
    }

    private JSONObject user(String phone) throws Exception {
        for (JSONObject u : each(data.getJSONArray("users"))) {
            if (u.getString("phone").equals(phone)) return u;
        }
        return null;
    }

    private JSONObject signedIn(Map<String, String> p) throws Exception {
        String phone = tokens.get(p.getOrDefault("token", ""));
        return phone == null ? null : user(phone);
    }

    private JSONObject project(String id) throws Exception {
        for (JSONObject project : each(data.getJSONArray("projects"))) {
            if (project.getString("id").equals(id)) return project;
        }
        return null;
    }

    private JSONArray projects(JSONObject user) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray ids = user.getJSONArray("projects");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject project = project(ids.getString(i));
            out.put(new JSONObject().put("id", project.get("id")).put("name", project.get("name"))
                    .put("areas", project.get("areas")).put("comname", project.get("comname")));
        }
        return out;
    }

    private static List<JSONObject> each(JSONArray array) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private static JSONObject error(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static byte[] image(String path) throws IOException {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> out = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static void send(HttpExchange ex, JSONObject body) throws IOException {
        send(ex, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
