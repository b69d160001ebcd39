/*
 * Backend stand-in (see BackendStub): the vehicles endpoints.
 */
package backend;

import backend.BackendStub.Failure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

class DeviceApi {

    /** The road alerts the server knows, by the trigger id the app sends. */
    private static final Map<String, String> ALERTS = Map.of("133", "Defeito no próprio veículo",
            "134", "Acidente na rodovia", "135", "Veículo de terceiros parado na rodovia");

    private final BackendStub stub;

    DeviceApi(BackendStub stub) {
        this.stub = stub;
        stub.privateRoute("app/devices", this::devices);
        stub.privateRoute("app/devices/other-information", this::otherInformation);
        stub.privateRoute("app/devices/anti-theft", this::antiTheft);
        stub.privateRoute("app/devices/defect", this::defect);
    }

    /**
     * A "fleet" entry of the data file stands for "count" vehicles of one client: each gets the
     * entry's fields, a plate and device id from its number, and a place on a grid around the
     * entry's position. Run when the data is loaded.
     */
    static void expandFleets(ArrayNode vehicles) {
        for (int i = vehicles.size() - 1; i >= 0; i--) {
            JsonNode fleet = vehicles.get(i);
            if (!fleet.has("fleet")) continue;
            vehicles.remove(i);
            for (int n = 1; n <= fleet.get("count").asInt(); n++) {
                ObjectNode vehicle = ((ObjectNode) fleet.deepCopy()).without(List.of("fleet", "count"));
                vehicle.put("id", fleet.get("firstId").asInt() + n);
                vehicle.remove("firstId");
                vehicle.put("deviceId", String.valueOf(fleet.get("firstDeviceId").asInt() + n));
                vehicle.remove("firstDeviceId");
                vehicle.put("licensePlate", String.format(Locale.ROOT, "%s%04d", fleet.get("fleet").asText(), n));
                vehicle.put("label", String.format(Locale.ROOT, "%s %03d", fleet.get("label").asText(), n));
                vehicle.put("latitude", String.format(Locale.ROOT, "%.4f", fleet.get("latitude").asDouble() + n / 10 * 0.01));
                vehicle.put("longitude", String.format(Locale.ROOT, "%.4f", fleet.get("longitude").asDouble() + n % 10 * 0.01));
                vehicle.put("ign", n % 3 == 0);
                vehicle.put("speed", n % 3 == 0 ? "40" : "0");
                vehicle.put("direction", String.valueOf(n % 8));
                vehicle.put("odometer", String.valueOf(1000 * n));
                vehicles.insert(i + n - 1, vehicle);
            }
        }
    }

    /** The user's vehicles whose plate, label or device id holds the search, one page of them. */
    private Object devices(ObjectNode body, ObjectNode user) {
        String search = body.path("search").asText("").toLowerCase(Locale.ROOT);
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode vehicle : vehiclesOf(user)) {
            String text = String.join(" ", vehicle.path("licensePlate").asText(), vehicle.path("label").asText(),
                    vehicle.path("deviceId").asText()).toLowerCase(Locale.ROOT);
            if (text.contains(search)) found.add(vehicle);
        }
        return page(found, body, BackendStub::deviceView);
    }

    /**
     * The address of the position asked for (the vehicle's own where no position of its history
     * lies there), its anti-theft status, the time since its ignition went off and the distance
     * of its last trip, from its position history.
     */
    private Object otherInformation(ObjectNode body, ObjectNode user) throws Failure {
        JsonNode asked = body.path("device");
        ObjectNode vehicle = vehicleOf(user, asked);
        List<JsonNode> history = positions(vehicle, position -> true);
        ObjectNode data = BackendStub.JSON.createObjectNode();
        data.put("address", addressAt(vehicle, history, asked.path("latitude").asText(), asked.path("longitude").asText()));
        data.put("antiTheftStatus", "1".equals(vehicle.path("antiTheftStatus").asText()));
        // The last trip: from the last ignition on after an off (or the history's start) to the
        // last off after it.
        int off = -1;
        for (int i = history.size() - 1; i > 0 && off < 0; i--) {
            if (isOn(history.get(i - 1)) && !isOn(history.get(i))) off = i;
        }
        String stoppedSince = vehicle.path("ign").asBoolean() ? null : off >= 0 ? history.get(off).get("date").asText() : vehicle.path("date").asText(null);
        long minutes = stoppedSince == null ? 0 : Math.max(0, Duration.between(LocalDateTime.parse(stoppedSince, BackendStub.DATE_TIME), LocalDateTime.now()).toMinutes());
        data.put("timeStopped", String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60));
        double distance = 0;
        if (off >= 0) {
            int on = off - 1;
            while (on > 0 && isOn(history.get(on - 1))) on--;
            distance = history.get(off).get("odometer").asDouble() - history.get(on).get("odometer").asDouble();
        }
        data.put("distanceTraveled", String.format(Locale.ROOT, "%.1f", distance));
        return data;
    }

    /** Stores the vehicle's virtual anti-theft status ("1" on, "0" off) for users allowed it. */
    private Object antiTheft(ObjectNode body, ObjectNode user) throws Failure {
        ObjectNode vehicle = vehicleOf(user, body.path("device"));
        boolean allowed = false;
        for (JsonNode permission : user.path("permissions")) allowed |= permission.asText().equals("appAf");
        if (!allowed) throw new Failure("no_permission", "Usuário sem permissão para o antifurto virtual.");
        String status = "1".equals(body.path("status").asText()) ? "1" : "0";
        vehicle.put("antiTheftStatus", status);
        return BackendStub.envelope(status, "Antifurto " + ("1".equals(status) ? "ativado" : "desativado") + ".");
    }

    /** A road alert on the vehicle: a new event in the events list, at the phone's time. */
    private Object defect(ObjectNode body, ObjectNode user) throws Failure {
        ObjectNode vehicle = vehicleOf(user, body);
        String description = ALERTS.get(body.path("triggerId").asText());
        if (description == null) throw new Failure("invalid_trigger", "Tipo de evento inválido.");
        int id = stub.nextId("events");
        ObjectNode event = stub.list("events").addObject();
        event.put("id", id);
        event.put("deviceId", vehicle.get("deviceId").asText());
        event.put("licensePlate", vehicle.get("licensePlate").asText());
        event.put("date", body.path("fwGpsDate").asText(LocalDateTime.now().format(BackendStub.DATE_TIME)));
        event.put("address", vehicle.path("address").asText());
        event.put("latitude", body.path("latitude").asText(vehicle.path("latitude").asText()));
        event.put("longitude", body.path("longitude").asText(vehicle.path("longitude").asText()));
        event.put("description", description);
        event.put("complement", "");
        event.put("activationType", body.path("trigger").asText("ALT"));
        event.put("activation", body.path("trigger").asText("ALT"));
        event.put("activationId", body.path("triggerId").asText());
        event.put("speed", vehicle.path("speed").asText("0"));
        event.put("ignition", vehicle.path("ign").asBoolean() ? "ON" : "OFF");
        event.put("emergency", false);
        return id;
    }

    static boolean isOn(JsonNode position) {
        return "ON".equals(position.path("ignition").asText());
    }

    /** The address of the newest position of the history at those coordinates, else the vehicle's. */
    private static String addressAt(ObjectNode vehicle, List<JsonNode> history, String latitude, String longitude) {
        for (int i = history.size() - 1; i >= 0; i--) {
            JsonNode position = history.get(i);
            if (position.path("latitude").asText().equals(latitude) && position.path("longitude").asText().equals(longitude)) {
                return position.path("address").asText();
            }
        }
        return vehicle.path("address").asText();
    }

    /** The vehicle's positions that pass the test, oldest first. */
    List<JsonNode> positions(ObjectNode vehicle, Predicate<JsonNode> test) {
        List<JsonNode> positions = new ArrayList<>();
        for (JsonNode position : stub.list("positions")) {
            if (position.path("deviceId").asText().equals(vehicle.get("deviceId").asText()) && test.test(position)) positions.add(position);
        }
        positions.sort(Comparator.comparing(position -> position.path("date").asText()));
        return positions;
    }

    /** The user's vehicle named by the request's deviceId (or plate). */
    ObjectNode vehicleOf(ObjectNode user, JsonNode asked) throws Failure {
        for (ObjectNode vehicle : vehiclesOf(user)) {
            if (vehicle.path("deviceId").asText().equals(asked.path("deviceId").asText())
                    || vehicle.path("licensePlate").asText().equals(asked.path("licensePlate").asText())) {
                return vehicle;
            }
        }
        throw new Failure("device_not_found", "Veículo não encontrado.");
    }

    /** The vehicles the user may see. */
    List<ObjectNode> vehiclesOf(ObjectNode user) {
        List<ObjectNode> vehicles = new ArrayList<>();
        for (JsonNode vehicle : stub.list("vehicles")) {
            for (JsonNode id : vehicle.path("users")) {
                if (id.asInt() == user.get("id").asInt()) vehicles.add((ObjectNode) vehicle);
            }
        }
        return vehicles;
    }

    /** The page asked for by "page" (from 1; empty past the last) and "perPage", as PageableResponse reads it. */
    static ObjectNode page(List<? extends JsonNode> rows, ObjectNode body, java.util.function.Function<JsonNode, JsonNode> view) {
        int perPage = Math.max(1, body.path("perPage").asInt(30));
        int lastPage = Math.max(1, (rows.size() + perPage - 1) / perPage);
        int page = Math.max(1, body.path("page").asInt(1));
        ObjectNode result = BackendStub.JSON.createObjectNode();
        result.put("currentPage", page);
        result.put("lastPage", lastPage);
        result.put("perPage", perPage);
        result.put("total", rows.size());
        ArrayNode data = result.putArray("data");
        for (int i = (page - 1) * perPage; i < Math.min(rows.size(), page * perPage); i++) data.add(view.apply(rows.get(i)));
        return result;
    }
}
