package de.gartatra.washapp.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.gartatra.washapp.android.models.Carwash;
import de.gartatra.washapp.android.models.Usage;
import de.gartatra.washapp.android.rest.response.CarWashList;
import de.gartatra.washapp.android.rest.response.ChangePassword;
import de.gartatra.washapp.android.rest.response.ChangePin;
import de.gartatra.washapp.android.rest.response.CheckEmail;
import de.gartatra.washapp.android.rest.response.CreateUser;
import de.gartatra.washapp.android.rest.response.UserAccount;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A small replacement of the app's backend for runs and tests.
 *
 * <p>It serves every call of the app's {@code WashApi} on the loopback address at a free port
 * with the JDK's built-in HTTP server, keeps its accounts in memory and answers with the Gson form
 * of the app's own model classes. The car washes and the seeded account's usages come from
 * {@code stubs/backend-data.json}. {@link #start()} only starts the server and returns its base
 * address; the app is pointed at it by the system property {@code washapp.api.url}
 * (see {@code ApiFactory.baseUrl()}).
 */
public final class WashBackend {

  /** E-mail address (user name) of the account the replacement starts with. */
  public static final String SEEDED_EMAIL = "max.mustermann@example.com";
  /** Password of the seeded account. */
  public static final String SEEDED_PASSWORD = "Waschtag24";
  /** Five-digit PIN of the seeded account. */
  public static final String SEEDED_PIN = "24680";
  /** Server id of the seeded account; registered accounts get the following ids. */
  public static final long SEEDED_SERVER_ID = 1001L;

  /** The data file, relative to the working directory (the project root in Maven runs). */
  private static final String DATA_FILE = "stubs/backend-data.json";

  /** Same mapping as the app's GsonConverterFactory.create(). */
  private static final Gson GSON = new Gson();

  /** Android's Patterns.EMAIL_ADDRESS, which the app checks addresses with. */
  private static final Pattern EMAIL_ADDRESS = Pattern.compile(
      "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
          + "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

  /** Account fields that PUT useraccount leaves as they are. */
  private static final List<String> FIXED_ACCOUNT_FIELDS =
      Arrays.asList("username", "password", "serverId");

  /** Body of a request that was carried out ("sent"): the app reads at most 2 bytes as success. */
  private static final String SENT = "OK";

  private static HttpServer server;
  private static String baseUrl;

  /** Accounts by lower-case e-mail address. */
  private static final Map<String, Account> accounts = new HashMap<>();
  private static long nextServerId = SEEDED_SERVER_ID + 1;
  private static final List<Carwash> carwashes = new ArrayList<>();
  /** Server ids of deleted car washes with their deletion time (ms). */
  private static final Map<Integer, Long> deletedCarwashes = new LinkedHashMap<>();

  private WashBackend() {
  }

  /**
   * Starts the replacement once (later calls return the same address) and returns its base
   * address on the loopback interface, e.g. "http://127.0.0.1:41234/".
   */
  public static synchronized String start() {
    if (server != null) {
      return baseUrl;
    }
    try {
      loadData();
      InetAddress loopback = InetAddress.getLoopbackAddress();
      HttpServer httpServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
      httpServer.createContext("/", WashBackend::handle);
      httpServer.start();
      server = httpServer;
      baseUrl = new URI("http", null, loopback.getHostAddress(), httpServer.getAddress().getPort(), "/", null, null).toString();
      return baseUrl;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (URISyntaxException e) {
      throw new IllegalStateException(e);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Routing

  private static void handle(HttpExchange exchange) throws IOException {
    try {
      Reply reply;
      try {
        synchronized (WashBackend.class) {
          reply = route(exchange);
        }
      } catch (RuntimeException e) {
        reply = Reply.error(500, "internal error: " + e);
      }
      reply.send(exchange);
    } finally {
      exchange.close();
    }
  }

  private static Reply route(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    Map<String, String> query = query(exchange);
    switch (path) {
      case "/useraccount":
        if ("GET".equals(method)) {
          return getUserAccount(exchange);
        }
        if ("PUT".equals(method)) {
          return updateUserAccount(exchange);
        }
        break;
      case "/useraccount/register":
        if ("POST".equals(method)) {
          return register(exchange);
        }
        break;
      case "/useraccount/checkmail":
        if ("GET".equals(method)) {
          return checkEmail(query.get("email"));
        }
        break;
      case "/useraccount/changepassword":
        if ("POST".equals(method)) {
          return changePassword(exchange);
        }
        break;
      case "/useraccount/changepin":
        if ("POST".equals(method)) {
          return changePin(exchange);
        }
        break;
      case "/useraccount/forgotpin":
        if ("GET".equals(method)) {
          return forgotPin(exchange);
        }
        break;
      case "/useraccount/forgotpassword":
        if ("GET".equals(method)) {
          return forgotPassword(query.get("email"));
        }
        break;
      case "/qrcode":
        if ("GET".equals(method)) {
          return qrCode(exchange, query);
        }
        break;
      case "/waschstrassen":
        if ("GET".equals(method)) {
          return carWashList(query.get("lastSync"));
        }
        break;
      case "/nutzungen":
        if ("GET".equals(method)) {
          return usages(exchange);
        }
        break;
      default:
        return Reply.error(404, "no such resource: " + path);
    }
    return Reply.error(405, method + " is not allowed on " + path);
  }

  // ---------------------------------------------------------------------------------------------
  // Calls

  /** GET useraccount: the signed-in account. */
  private static Reply getUserAccount(HttpExchange exchange) {
    Account account = signedIn(exchange);
    if (account == null) {
      return Reply.unauthorized();
    }
    return Reply.json(account.profile);
  }

  /**
   * PUT useraccount: stores the fields given (not null; user name, password and server id stay)
   * and answers with the account.
   */
  private static Reply updateUserAccount(HttpExchange exchange) throws IOException {
    Account account = signedIn(exchange);
    if (account == null) {
      return Reply.unauthorized();
    }
    JsonObject given = body(exchange, JsonObject.class);
    if (given == null) {
      return Reply.error(400, "no account given");
    }
    JsonObject stored = GSON.toJsonTree(account.profile).getAsJsonObject();
    for (Map.Entry<String, JsonElement> field : given.entrySet()) {
      if (!field.getValue().isJsonNull() && !FIXED_ACCOUNT_FIELDS.contains(field.getKey())) {
        stored.add(field.getKey(), field.getValue());
      }
    }
    account.profile = GSON.fromJson(stored, UserAccount.class);
    return Reply.json(account.profile);
  }

  /**
   * POST useraccount/register (CreateUser): stores a new account with the password of its
   * voUserAccount and the PIN, and answers with the CreateUser whose voUserAccount has the new
   * server id (password and PIN left out).
   */
  private static Reply register(HttpExchange exchange) throws IOException {
    CreateUser request = body(exchange, CreateUser.class);
    if (request == null || request.getUserAccount() == null) {
      return Reply.error(400, "no voUserAccount given");
    }
    UserAccount profile = request.getUserAccount();
    String email = profile.getUsername();
    if (email == null || !EMAIL_ADDRESS.matcher(email).matches()) {
      return Reply.error(400, "username is no valid e-mail address");
    }
    if (profile.getPassword() == null || profile.getPassword().isEmpty()) {
      return Reply.error(400, "no password given");
    }
    if (request.getPin() == null || request.getPin().isEmpty()) {
      return Reply.error(400, "no pin given");
    }
    if (accounts.containsKey(key(email))) {
      return Reply.error(409, "the e-mail address is already taken");
    }
    Account account = new Account();
    account.password = profile.getPassword();
    account.pin = request.getPin();
    profile.setPassword(null);
    profile.setServerId(nextServerId++);
    account.profile = profile;
    accounts.put(key(email), account);

    CreateUser answer = new CreateUser();
    answer.setUserAccount(profile);
    answer.setDevice(request.getDevice());
    return Reply.json(answer);
  }

  /** GET useraccount/checkmail?email=: whether the address is valid and whether it is taken. */
  private static Reply checkEmail(String email) {
    CheckEmail answer = new CheckEmail();
    answer.setEmail(email);
    answer.setValid(email != null && EMAIL_ADDRESS.matcher(email).matches());
    answer.setTaken(email != null && accounts.containsKey(key(email)));
    return Reply.json(answer);
  }

  /** POST useraccount/changepassword: checks the old password, stores the new one, echoes it. */
  private static Reply changePassword(HttpExchange exchange) throws IOException {
    Account account = signedIn(exchange);
    if (account == null) {
      return Reply.unauthorized();
    }
    ChangePassword change = body(exchange, ChangePassword.class);
    if (change == null || change.getPasswordNew() == null || change.getPasswordNew().isEmpty()) {
      return Reply.error(400, "no new password given");
    }
    if (!account.password.equals(change.getPasswordOld())) {
      return Reply.error(403, "the old password is wrong");
    }
    account.password = change.getPasswordNew();
    return Reply.json(change);
  }

  /** POST useraccount/changepin: checks the old PIN, stores the new one, echoes the body. */
  private static Reply changePin(HttpExchange exchange) throws IOException {
    Account account = signedIn(exchange);
    if (account == null) {
      return Reply.unauthorized();
    }
    ChangePin change = body(exchange, ChangePin.class);
    if (change == null || change.getPinNew() == null || change.getPinNew().isEmpty()) {
      return Reply.error(400, "no new pin given");
    }
    if (!account.pin.equals(change.getPinOld())) {
      return Reply.error(403, "the old pin is wrong");
    }
    account.pin = change.getPinNew();
    return Reply.json(change);
  }

  /** GET useraccount/forgotpin: "sends" the signed-in account its PIN. */
  private static Reply forgotPin(HttpExchange exchange) {
    if (signedIn(exchange) == null) {
      return Reply.unauthorized();
    }
    return Reply.text(200, SENT);
  }

  /**
   * GET useraccount/forgotpassword?email=: "sends" a reset mail to a known address; for an unknown
   * one it answers 200 with a longer body, which the app reads as a refusal.
   */
  private static Reply forgotPassword(String email) {
    if (email == null || !accounts.containsKey(key(email))) {
      return Reply.error(200, "unknown e-mail address");
    }
    return Reply.text(200, SENT);
  }

  /** GET qrcode?height=&width=: a PNG of that size with a QR code naming the signed-in account. */
  private static Reply qrCode(HttpExchange exchange, Map<String, String> query) {
    Account account = signedIn(exchange);
    if (account == null) {
      return Reply.unauthorized();
    }
    int width;
    int height;
    try {
      width = Integer.parseInt(query.get("width"));
      height = Integer.parseInt(query.get("height"));
    } catch (NumberFormatException e) {
      return Reply.error(400, "width and height must be numbers");
    }
    if (width < 1 || height < 1 || width > 4096 || height > 4096) {
      return Reply.error(400, "width and height must be between 1 and 4096");
    }
    try {
      byte[] png = QrPng.encode(qrText(account), width, height);
      return new Reply(200, "image/png", png);
    } catch (Exception e) {
      return Reply.error(500, "could not draw the QR code: " + e);
    }
  }

  /**
   * GET waschstrassen?lastSync=: a CarWashList of the car washes changed (lastUpdate) after
   * lastSync and of the server ids deleted after it; lastSync 0 or missing gives all.
   */
  private static Reply carWashList(String lastSyncParameter) {
    long lastSync = 0;
    if (lastSyncParameter != null && !lastSyncParameter.isEmpty()) {
      try {
        lastSync = Long.parseLong(lastSyncParameter);
      } catch (NumberFormatException e) {
        return Reply.error(400, "lastSync must be a time in ms");
      }
    }
    JsonArray changed = new JsonArray();
    for (Carwash carwash : carwashes) {
      if (carwash.getLastUpdate() != null && carwash.getLastUpdate() > lastSync) {
        changed.add(GSON.toJsonTree(carwash));
      }
    }
    JsonArray deleted = new JsonArray();
    for (Map.Entry<Integer, Long> entry : deletedCarwashes.entrySet()) {
      if (entry.getValue() > lastSync) {
        deleted.add(entry.getKey());
      }
    }
    JsonObject list = new JsonObject();
    list.add("listWaschstrassen", changed);
    list.add("listDeleted", deleted);
    // CarWashList has no setters: its Gson form is built and read back, so the answer is one.
    return Reply.json(GSON.fromJson(list, CarWashList.class));
  }

  /** GET nutzungen: the signed-in account's usages. */
  private static Reply usages(HttpExchange exchange) {
    Account account = signedIn(exchange);
    if (account == null) {
      return Reply.unauthorized();
    }
    return Reply.json(account.usages);
  }

  // ---------------------------------------------------------------------------------------------
  // Helpers

  /** The account named by the request's HTTP basic credentials, or null if they do not match. */
  private static Account signedIn(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Authorization");
    if (header == null || !header.startsWith("Basic ")) {
      return null;
    }
    String credentials;
    try {
      // The app encodes "username:password" as ISO-8859-1 (AuthInterceptor).
      credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
          StandardCharsets.ISO_8859_1);
    } catch (IllegalArgumentException e) {
      return null;
    }
    int colon = credentials.indexOf(':');
    if (colon < 0) {
      return null;
    }
    Account account = accounts.get(key(credentials.substring(0, colon)));
    if (account == null || !account.password.equals(credentials.substring(colon + 1))) {
      return null;
    }
    return account;
  }

  private static String key(String email) {
    return email.trim().toLowerCase(Locale.ROOT);
  }

  private static Map<String, String> query(HttpExchange exchange) throws IOException {
    Map<String, String> result = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();
    if (raw == null || raw.isEmpty()) {
      return result;
    }
    for (String pair : raw.split("&")) {
      int eq = pair.indexOf('=');
      String name = eq < 0 ? pair : pair.substring(0, eq);
      String value = eq < 0 ? "" : pair.substring(eq + 1);
      result.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
    }
    return result;
  }

  /** The request body mapped to the given type; null for an empty or malformed body. */
  private static <T> T body(HttpExchange exchange, Class<T> type) throws IOException {
    byte[] bytes = readAll(exchange.getRequestBody());
    try {
      return GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), type);
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int read;
    while ((read = in.read(buffer)) > 0) {
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }

  // ---------------------------------------------------------------------------------------------
  // Data

  /**
   * Reads the data file (from the classpath root, where the build copies the files of stubs/, or
   * else from stubs/ under the working directory) and stores the seeded account.
   */
  private static void loadData() throws IOException {
    InputStream in = WashBackend.class.getResourceAsStream("/backend-data.json");
    if (in == null) {
      in = new FileInputStream(new File(DATA_FILE));
    }
    JsonObject data;
    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      data = GSON.fromJson(reader, JsonObject.class);
    }

    carwashes.clear();
    for (JsonElement carwash : data.getAsJsonArray("listWaschstrassen")) {
      carwashes.add(GSON.fromJson(carwash, Carwash.class));
    }
    deletedCarwashes.clear();
    for (JsonElement deleted : data.getAsJsonArray("listDeleted")) {
      JsonObject entry = deleted.getAsJsonObject();
      deletedCarwashes.put(entry.get("idServer").getAsInt(), entry.get("deleted").getAsLong());
    }

    Account seeded = new Account();
    seeded.profile = GSON.fromJson(data.get("seededAccount"), UserAccount.class);
    seeded.profile.setUsername(SEEDED_EMAIL);
    seeded.profile.setServerId(SEEDED_SERVER_ID);
    seeded.password = SEEDED_PASSWORD;
    seeded.pin = SEEDED_PIN;
    seeded.usages = GSON.fromJson(data.get("nutzungen"), new TypeToken<ArrayList<Usage>>() {
    }.getType());
    accounts.clear();
    accounts.put(key(SEEDED_EMAIL), seeded);
    nextServerId = SEEDED_SERVER_ID + 1;
  }

  /** What the QR code of an account holds: its server id and user name. */
  private static String qrText(Account account) {
    return "washapp:useraccount:" + account.profile.getServerId() + ":"
        + account.profile.getUsername();
  }

  /** A stored account: its profile (the app's UserAccount, without password) and its secrets. */
  private static final class Account {
    UserAccount profile;
    String password;
    String pin;
    ArrayList<Usage> usages = new ArrayList<>();
  }

  /** An HTTP answer with its full body, so it always goes out with a Content-Length. */
  private static final class Reply {
    final int status;
    final String contentType;
    final byte[] body;

    Reply(int status, String contentType, byte[] body) {
      this.status = status;
      this.contentType = contentType;
      this.body = body;
    }

    static Reply json(Object value) {
      return new Reply(200, "application/json; charset=utf-8",
          GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    static Reply text(int status, String text) {
      return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Reply error(int status, String message) {
      JsonObject error = new JsonObject();
      error.addProperty("error", message);
      return new Reply(status, "application/json; charset=utf-8",
          GSON.toJson(error).getBytes(StandardCharsets.UTF_8));
    }

    static Reply unauthorized() {
      return error(401, "unknown user name or wrong password");
    }

    void send(HttpExchange exchange) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", contentType);
      if (status == 401) {
        exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"washapp\"");
      }
      // A positive length makes the server send a Content-Length header; -1 means an empty body.
      exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
      if (body.length > 0) {
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
    }
  }
}
