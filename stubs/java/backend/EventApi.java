/*
 * Backend stand-in (see BackendStub): the events endpoint (url_events).
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

class EventApi {

    private final BackendStub stub;

    EventApi(BackendStub stub) {
        this.stub = stub;
        stub.privateRoute("app/events", this::events);
    }

    /**
     * The events and the emergencies of the user's vehicles, newest first, each list paged by
     * "page" and "perPage", and the newest ids of each (lastEvent), as EventsResponse reads them.
     */
    private Object events(ObjectNode body, ObjectNode user) {
        Map<String, String> plates = new HashMap<>();
        for (ObjectNode vehicle : stub.devices.vehiclesOf(user)) {
            plates.put(vehicle.path("deviceId").asText(), vehicle.path("licensePlate").asText());
        }
        List<ObjectNode> events = new ArrayList<>();
        List<ObjectNode> emergency = new ArrayList<>();
        for (JsonNode entry : stub.list("events")) {
            String plate = plates.get(entry.path("deviceId").asText());
            if (plate == null) continue;
            ObjectNode row = entry.deepCopy();
            row.put("licensePlate", plate);
            row.put("emergency", entry.path("emergency").asBoolean(false));
            (row.get("emergency").asBoolean() ? emergency : events).add(row);
        }
        Comparator<ObjectNode> newestFirst = Comparator.<ObjectNode, String>comparing(e -> e.path("date").asText())
                .thenComparingInt(e -> e.path("id").asInt()).reversed();
        events.sort(newestFirst);
        emergency.sort(newestFirst);

        ObjectNode result = BackendStub.JSON.createObjectNode();
        result.set("events", DeviceApi.page(events, body, Function.identity()));
        result.set("emergency", DeviceApi.page(emergency, body, Function.identity()));
        ObjectNode last = result.putObject("lastEvent");
        last.put("lastEvent", newestId(events));
        last.put("lastEmergency", newestId(emergency));
        last.put("greater", Math.max(newestId(events), newestId(emergency)));
        return result;
    }

    private static int newestId(List<ObjectNode> rows) {
        return rows.stream().mapToInt(e -> e.path("id").asInt()).max().orElse(0);
    }
}
