/*
 * Stand-in for the app's API server, which can't be had here: a small working replacement on the
 * JDK's HTTP server. It serves every path that helper/ServerUtils calls, with the data of
 * stubs/api-data.json (dates there are days before today; the app shows a notice's date as sent),
 * and answers the connectivity check.
 * Tokens expire after a settable lifetime; edits, read marks, deletions, push tokens and QR
 * confirmations are kept in memory while it runs.
 */
package apistub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ApiServer {
    private static final int TOKEN_EXPIRED = -3;
    private static final int INVALID_REFRESH_TOKEN = -4;
    private static final int QR_CONFIRMED = 100;
    private static final int QR_PAYMENT_UNKNOWN = 101;

    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, Object[]> tokens = new HashMap<>();
    private final Map<String, JSONObject> refreshTokens = new HashMap<>();
    private long tokenLifetimeMillis = Long.getLong("apistub.tokenLifetimeMillis", 3600000L);
    private int confirmations = 0;

    public ApiServer(String dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL that the app's affiliates.apiBaseUrl setting takes. */
    public String apiBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    /** The URL that the app's affiliates.connectivityUrl setting takes. */
    public String connectivityUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/connectivity";
    }

    /** The live data: what the server serves and keeps. */
    public JSONObject data() {
        return data;
    }

    /** Applies to the tokens issued from now on. */
    public synchronized void setTokenLifetimeMillis(long millis) {
        tokenLifetimeMillis = millis;
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Object[] answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = path.startsWith("/connectivity") ? new Object[]{200, "{}"}
                    : route(exchange.getRequestMethod(), segments(path), body.isEmpty() ? new JSONObject() : new JSONObject(body),
                    exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (JSONException | RuntimeException e) {
            answer = error(400, -2, "Solicitud inválida");
        }
        byte[] bytes = answer[1].toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) answer[0], bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String[] segments(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!part.isEmpty()) parts.add(part);
        }
        // Drops "api" and the version: {"usuario", ...}
        return parts.subList(2, parts.size()).toArray(new String[0]);
    }

    private Object[] route(String method, String[] p, JSONObject body, String token) throws JSONException {
        String first = p[0].toLowerCase(Locale.ROOT);
        if (first.equals("auth")) {
            return p[1].equals("login") ? login(body) : refresh(body);
        }
        JSONObject user = userOf(token);
        if (user == null) {
            return error(401, TOKEN_EXPIRED, "Sesión expirada");
        }
        switch (first) {
            case "usuario":
                return userPath(method, p, body, user);
            case "bandejamensajes":
                return messages(method, p, body, user);
            case "afiliadosucursal":
                return branchPath(p, user);
            case "pagosqr":
                return qrPath(p, body, user);
            default:
                return error(404, -2, "Ruta desconocida");
        }
    }

    private Object[] login(JSONObject body) throws JSONException {
        for (JSONObject user : list(data.getJSONArray("users"))) {
            if (user.getString("identificador").equals(body.optString("identificador"))
                    && user.getString("password").equals(body.optString("password"))) {
                String refreshToken = UUID.randomUUID().toString();
                refreshTokens.put(refreshToken, user);
                return ok(new JSONObject().put("token", issueToken(user)).put("refreshToken", refreshToken));
            }
        }
        return error(401, -1, "Usuario o contraseña incorrectos");
    }

    private Object[] refresh(JSONObject body) throws JSONException {
        JSONObject user = refreshTokens.get(body.optString("refreshToken"));
        if (user == null) {
            return error(400, INVALID_REFRESH_TOKEN, "Sesión inválida");
        }
        return ok(new JSONObject().put("token", issueToken(user)));
    }

    private String issueToken(JSONObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Object[]{user, System.currentTimeMillis() + tokenLifetimeMillis});
        return token;
    }

    private JSONObject userOf(String token) {
        Object[] entry = token == null ? null : tokens.get(token);
        return entry == null || System.currentTimeMillis() >= (Long) entry[1] ? null : (JSONObject) entry[0];
    }

    private Object[] userPath(String method, String[] p, JSONObject body, JSONObject user) throws JSONException {
        if (p.length == 1 && method.equals("GET")) {
            JSONObject json = new JSONObject();
            for (String key : new String[]{"idUsuario", "nombreCompleto", "email", "direccion", "telefono", "fechaNacimiento"}) {
                json.put(key, user.opt(key));
            }
            JSONArray affiliates = new JSONArray();
            JSONArray ids = user.getJSONArray("afiliados");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject affiliate = affiliate(ids.getInt(i));
                affiliates.put(new JSONObject().put("nroComercio", affiliate.getInt("nroComercio"))
                        .put("nombre", affiliate.getString("nombre")).put("razonSocial", affiliate.getString("razonSocial")));
            }
            return ok(json.put("afiliados", affiliates).put("cantidadMensajesNoLeidos", unreadCount(user)));
        }
        if (p.length == 1) {
            for (String key : new String[]{"nombreCompleto", "email", "direccion", "telefono", "fechaNacimiento"}) {
                user.put(key, body.opt(key));
            }
            return ok(new JSONObject());
        }
        switch (p[1].toLowerCase(Locale.ROOT)) {
            case "pushtoken":
                user.put("pushToken", body.optString("pushToken"));
                return ok(new JSONObject());
            case "borrarpushtoken":
                user.remove("pushToken");
                return ok(new JSONObject());
            case "password":
                if (!user.getString("password").equals(body.optString("passwordAnterior"))) {
                    return error(400, -5, "La contraseña actual no es correcta");
                }
                if (body.optString("passwordNuevo").isEmpty() || !body.optString("passwordNuevo").equals(body.optString("repPasswordNuevo"))) {
                    return error(400, -6, "Las contraseñas nuevas no coinciden");
                }
                user.put("password", body.getString("passwordNuevo"));
                return ok(new JSONObject());
            case "version":
                return ok(new JSONObject().put("versions", data.getJSONObject("versions")));
            default:
                return error(404, -2, "Ruta desconocida");
        }
    }

    private Object[] messages(String method, String[] p, JSONObject body, JSONObject user) throws JSONException {
        JSONArray all = user.getJSONArray("mensajes");
        String action = p[2].toLowerCase(Locale.ROOT);
        if (action.equals("cantnoleidos")) {
            return ok(new JSONObject().put("cantNoLeidos", unreadCount(user)));
        }
        if (method.equals("POST")) {
            List<Integer> ids = new ArrayList<>();
            for (int i = 0; i < body.getJSONArray("idsMensajes").length(); i++) ids.add(body.getJSONArray("idsMensajes").getInt(i));
            for (int i = all.length() - 1; i >= 0; i--) {
                if (!ids.contains(all.getJSONObject(i).getInt("id"))) continue;
                if (action.equals("marcarleido")) all.getJSONObject(i).put("leido", body.getBoolean("leidoONoLeido"));
                else all.remove(i);
            }
            return ok(new JSONObject());
        }
        if (p.length == 3) {
            for (JSONObject message : list(all)) {
                if (message.getInt("id") == Integer.parseInt(p[2])) return ok(message(message));
            }
            return error(404, -7, "Mensaje inexistente");
        }
        JSONArray page = new JSONArray();
        for (JSONObject message : page(list(all), p[2], p[3])) page.put(message(message));
        return ok(new JSONObject().put("cantidadMensajesNoLeidosBandeja", unreadCount(user)).put("paginaMensajes", page));
    }

    private JSONObject message(JSONObject message) throws JSONException {
        return new JSONObject().put("id", message.getInt("id")).put("titulo", message.getString("titulo"))
                .put("texto", message.getString("texto")).put("leido", message.getBoolean("leido"))
                .put("fecha", new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(daysAgo(message.getInt("diasAtras"))));
    }

    private int unreadCount(JSONObject user) throws JSONException {
        int count = 0;
        for (JSONObject message : list(user.getJSONArray("mensajes"))) {
            if (!message.getBoolean("leido")) count++;
        }
        return count;
    }

    private Object[] branchPath(String[] p, JSONObject user) throws JSONException {
        JSONObject affiliate = affiliateOf(user, p[1]);
        if (affiliate == null) {
            return error(403, -8, "Comercio no habilitado");
        }
        if (p.length == 2) {
            JSONArray branches = new JSONArray();
            for (JSONObject branch : list(affiliate.getJSONArray("sucursales"))) {
                branches.put(new JSONObject().put("id", branch.getInt("id")).put("nombreDireccion", branch.getString("nombreDireccion")));
            }
            return ok(branches);
        }
        if (p[2].equals("productos")) {
            return ok(affiliate.getJSONArray("productos"));
        }
        JSONObject branch = branch(affiliate, p[2]);
        if (branch == null) {
            return error(404, -9, "Sucursal inexistente");
        }
        JSONArray rows = new JSONArray();
        List<JSONObject> source;
        if (p[4].equals("movimientosSinLiquidacion")) {
            source = list(branch.getJSONArray("movimientosSinLiquidacion"));
            for (JSONObject row : page(source, p[5], p[6])) rows.put(transaction(row));
        } else if (p.length > 5 && p[5].equals("transacciones")) {
            source = new ArrayList<>();
            for (JSONObject settlement : list(branch.getJSONArray("liquidaciones"))) {
                if (settlement.getInt("idPlanilla") == Integer.parseInt(p[4])) source = list(settlement.getJSONArray("transacciones"));
            }
            for (JSONObject row : page(source, p[6], p[7])) rows.put(transaction(row));
        } else {
            source = list(branch.getJSONArray("liquidaciones"));
            for (JSONObject row : page(source, p[4], p[5])) {
                rows.put(new JSONObject().put("idPlanilla", row.getInt("idPlanilla")).put("cantidadTrx", row.getInt("cantidadTrx"))
                        .put("importeTransacciones", row.getString("importeTransacciones")).put("fechaLiquidacion", dateTime(row.getInt("diasAtras"))));
            }
        }
        return ok(new JSONObject().put("cantidadTotal", source.size()).put("lst", rows));
    }

    private JSONObject transaction(JSONObject row) throws JSONException {
        return new JSONObject().put("nroTrx", row.getInt("nroTrx")).put("descProducto", row.getString("descProducto"))
                .put("descMovimiento", row.getString("descMovimiento")).put("importeDebito", row.getString("importeDebito"))
                .put("fechaTrx", dateTime(row.getInt("diasAtras")));
    }

    private Object[] qrPath(String[] p, JSONObject body, JSONObject user) throws JSONException {
        String action = p[1].toLowerCase(Locale.ROOT);
        if (action.equals("confirmarinformacionpagoqr")) {
            return confirm(body, user);
        }
        JSONObject affiliate = affiliateOf(user, p[2]);
        JSONObject branch = affiliate == null ? null : branch(affiliate, p[3]);
        if (branch == null) {
            return error(403, -8, "Comercio no habilitado");
        }
        JSONArray result = new JSONArray();
        if (action.equals("obtenerqrporproducto")) {
            int product = Integer.parseInt(p[4]);
            for (JSONObject checkout : list(branch.getJSONArray("cajas"))) {
                if (!contains(checkout.getJSONArray("productos"), product)) continue;
                String content = "qr:" + p[2] + ":" + p[3] + ":" + checkout.getInt("nroCaja") + ":" + product;
                // A checkout marked "sinQR" has no QR code yet.
                JSONArray codes = checkout.optBoolean("sinQR") ? new JSONArray() : new JSONArray().put(new JSONObject().put("imagen", qrImage(content)));
                result.put(new JSONObject().put("nroCaja", checkout.getInt("nroCaja")).put("nombre", checkout.getString("nombre"))
                        .put("codigosQR", codes));
            }
            return ok(result);
        }
        boolean received = action.equals("getpagosqrrecibidos");
        for (JSONObject payment : list(branch.getJSONArray(received ? "pagosRecibidos" : "pagosPendientes"))) {
            String day = day(payment.getInt("diasAtras"));
            if (day.compareTo(p[4]) < 0 || day.compareTo(p[5]) > 0) continue;
            JSONObject row = new JSONObject(payment.toString()).put("fechaAlta", dateTime(payment.getInt("diasAtras")));
            row.remove("diasAtras");
            result.put(row);
        }
        return ok(result);
    }

    /** Confirms a pending payment of the affiliate: it then counts among the received ones. */
    private Object[] confirm(JSONObject body, JSONObject user) throws JSONException {
        JSONObject affiliate = affiliateOf(user, String.valueOf(body.getInt("nroComercio")));
        if (affiliate != null) {
            for (JSONObject branch : list(affiliate.getJSONArray("sucursales"))) {
                JSONArray pending = branch.getJSONArray("pagosPendientes");
                for (int i = 0; i < pending.length(); i++) {
                    JSONObject payment = pending.getJSONObject(i);
                    if (payment.getInt("id") != body.getInt("idSesionPago")
                            || !payment.getString("nroAutorizacionCabal").equals(body.optString("nroAutorizacion"))) continue;
                    pending.remove(i);
                    branch.getJSONArray("pagosRecibidos").put(new JSONObject().put("diasAtras", payment.getInt("diasAtras"))
                            .put("producto", payment.getString("producto")).put("monto", payment.getDouble("monto"))
                            .put("nroFactura", body.optString("nroFacturaUlt9")).put("montoGravado", body.optDouble("montoGravado"))
                            .put("idTipoDescuentoIVA", body.optInt("idTipoDescuentoIVA")));
                    confirmations++;
                    return ok(new JSONObject().put("codError", QR_CONFIRMED).put("descError", "")
                            .put("retorno", String.format(Locale.ROOT, "C%06d", confirmations)));
                }
            }
        }
        return ok(new JSONObject().put("codError", QR_PAYMENT_UNKNOWN).put("descError", "Pago inexistente o ya confirmado"));
    }

    private JSONObject affiliateOf(JSONObject user, String affiliateId) throws JSONException {
        return contains(user.getJSONArray("afiliados"), Integer.parseInt(affiliateId)) ? affiliate(Integer.parseInt(affiliateId)) : null;
    }

    private JSONObject affiliate(int id) throws JSONException {
        for (JSONObject affiliate : list(data.getJSONArray("affiliates"))) {
            if (affiliate.getInt("nroComercio") == id) return affiliate;
        }
        return null;
    }

    private static JSONObject branch(JSONObject affiliate, String branchId) throws JSONException {
        for (JSONObject branch : list(affiliate.getJSONArray("sucursales"))) {
            if (branch.getInt("id") == Integer.parseInt(branchId)) return branch;
        }
        return null;
    }

    private static boolean contains(JSONArray ids, int id) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getInt(i) == id) return true;
        }
        return false;
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    /** The rows from the offset on, at most size of them. */
    private static List<JSONObject> page(List<JSONObject> rows, String offset, String size) {
        int from = Math.min(Integer.parseInt(offset), rows.size());
        return rows.subList(from, Math.min(from + Integer.parseInt(size), rows.size()));
    }

    private static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        calendar.set(Calendar.HOUR_OF_DAY, 9);
        calendar.set(Calendar.MINUTE, 30);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTime();
    }

    private static String dateTime(int daysAgo) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(daysAgo(daysAgo));
    }

    private static String day(int daysAgo) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(daysAgo(daysAgo));
    }

    private static String qrImage(String content) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (WriterException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object[] ok(Object json) {
        return new Object[]{200, json};
    }

    /** The error body: ServerException reads codigo and descripcion, ErrorMessage reads message. */
    private static Object[] error(int status, int code, String text) {
        Map<String, Object> body = new HashMap<>();
        body.put("codigo", code);
        body.put("idError", code);
        body.put("descripcion", text);
        body.put("message", text);
        return new Object[]{status, new JSONObject(body)};
    }
}
