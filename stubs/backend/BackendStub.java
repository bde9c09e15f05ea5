/*
 * Answers JSON calls under /api/. login needs no token; every other path needs an Authorization
 * header whose token, with "Bearer " removed, was handed out by login, and without one the answer
 * is 401. Answers are wrapped as status 1 with data or status 0 with a message, while an unknown
 * path gets 404 with a JSON null body. handle and loggedDay are synchronized on the instance, so
 * requests and log reads run one at a time. Food and log writes change only memory, never the data
 * file.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the coach backend that the app calls (it can't be had here): an HTTP server on
 * 127.0.0.1 that keeps its users, diet plans, foods and nutrition logs in memory, loaded from
 * stubs/backend/data.json. Sign-in is a plain stand-in: it accepts the users of that file.
 * Run: java -cp gson.jar stubs/backend/BackendStub.java [port] [data file]
 */
public class BackendStub {
    private final JsonObject data;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, JsonObject> logs = new HashMap<>();
    private int nextId = 1000;
    private final HttpServer server;

    public BackendStub(int port, String dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The nutrition log that the user keeps for the date, or null. */
    public synchronized JsonObject loggedDay(String userUuid, String date) {
        return logs.get(userUuid + "/" + date);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        JsonObject body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        JsonObject answer;
        int code = 200;
        if (path.equals("login")) {
            answer = login(body);
        } else {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String user = auth == null ? null : sessions.get(auth.replace("Bearer ", ""));
            if (user == null) {
                code = 401;
                answer = fail("Please sign in again");
            } else {
                answer = call(path, user, body);
            }
        }
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private JsonObject login(JsonObject body) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            boolean byPassword = body.has("email") && text(user, "email").equalsIgnoreCase(text(body, "email"))
                    && text(user, "password").equals(text(body, "password"));
            boolean byUuid = body.has("uuid") && text(user, "uuid").equals(text(body, "uuid"))
                    && text(user, "user_type").equals(text(body, "user_type"));
            if (byPassword || byUuid) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, text(user, "uuid"));
                JsonObject signedIn = user.deepCopy();
                signedIn.remove("password");
                signedIn.addProperty("token", token);
                return ok(array(signedIn));
            }
        }
        return fail("The email or password is incorrect");
    }

    private JsonObject call(String path, String user, JsonObject body) {
        switch (path) {
            case "dietplan/list": {
                JsonArray plans = new JsonArray();
                for (JsonElement plan : data.getAsJsonArray("plans")) {
                    if (text(plan.getAsJsonObject(), "client_uuid").equals(user)) {
                        JsonObject summary = plan.getAsJsonObject().deepCopy();
                        summary.remove("diet_days");
                        plans.add(summary);
                    }
                }
                return ok(plans);
            }
            case "dietplan/view": {
                JsonObject plan = find("plans", "id", text(body, "plan_id"));
                if (plan == null || !text(plan, "client_uuid").equals(user)) return fail("Diet plan not found");
                JsonObject answer = ok(plan.get("diet_days"));
                answer.add("settings", plan.get("settings"));
                return answer;
            }
            case "nutrition/view": {
                JsonObject day = logs.get(user + "/" + text(body, "date"));
                return ok(day == null ? new JsonArray() : array(day));
            }
            case "nutrition/log": {
                String key = user + "/" + text(body, "date");
                if (text(body, "date").isEmpty()) return fail("The day has no date");
                JsonObject old = logs.get(key);
                int id = old == null ? nextId++ : old.get("id").getAsInt();
                body.addProperty("id", String.valueOf(id));
                logs.put(key, body);
                return ok(new com.google.gson.JsonPrimitive(id));
            }
            case "food/search": {
                JsonArray found = new JsonArray();
                String query = text(body, "query").toLowerCase();
                for (JsonElement food : data.getAsJsonArray("foods")) {
                    JsonObject item = food.getAsJsonObject();
                    if (!item.has("removed") && text(item, "name").toLowerCase().contains(query)) found.add(item);
                }
                return ok(found);
            }
            case "food/create":
            case "food/edit": {
                JsonObject food = path.equals("food/edit") ? find("foods", "food_id", text(body, "food_id")) : new JsonObject();
                if (food == null) return fail("Food not found");
                String name = text(body, "name").trim();
                if (name.isEmpty()) return fail("The food needs a name");
                JsonObject same = find("foods", "name", name);
                if (same != null && same != food && !same.has("removed")) return fail("A food named " + name + " already exists");
                if (!food.has("food_id")) {
                    food.addProperty("food_id", String.valueOf(nextId++));
                    data.getAsJsonArray("foods").add(food);
                }
                food.addProperty("name", name);
                for (String macro : new String[] {"calories", "protein", "carbohydrate", "fat"}) {
                    food.addProperty(macro, text(body, macro));
                    food.addProperty("default_" + macro, text(body, macro));
                }
                String serving = text(body, "weight").isEmpty() ? null : text(body, "weight");
                food.addProperty("weight", serving);
                food.addProperty("metric_serving_amount", serving);
                food.addProperty("default_metric_serving_amount", serving);
                food.addProperty("number_of_units", text(body, "number_of_units"));
                food.addProperty("serving_description", text(body, "serving_description"));
                food.addProperty("default_metric_serving_unit", text(body, "serving_description"));
                return ok(food.get("food_id"));
            }
            case "food/delete":
            case "food/flag": {
                JsonObject food = find("foods", "food_id", text(body, "food_id"));
                if (food == null) return fail("Food not found");
                food.addProperty("removed", path);
                return ok(food.get("food_id"));
            }
            default:
                return null;
        }
    }

    private JsonObject find(String list, String field, String value) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (text(element.getAsJsonObject(), field).equalsIgnoreCase(value)) return element.getAsJsonObject();
        }
        return null;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        answer.add("data", data);
        return answer;
    }

    private static JsonObject fail(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.addProperty("message", message);
        return answer;
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/backend/data.json");
        System.out.println("Backend stand-in on " + stub.url());
    }
}
