/*
 * Backend stand-in (see BackendStub): the vehicles endpoints.
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class DeviceApi {

    private final BackendStub stub;

    DeviceApi(BackendStub stub) {
        this.stub = stub;
        stub.privateRoute("app/devices", this::devices);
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

    /** The page asked for by "page" (from 1) and "perPage", as PageableResponse reads it. */
    static ObjectNode page(List<? extends JsonNode> rows, ObjectNode body, java.util.function.Function<JsonNode, JsonNode> view) {
        int perPage = Math.max(1, body.path("perPage").asInt(30));
        int lastPage = Math.max(1, (rows.size() + perPage - 1) / perPage);
        int page = Math.min(Math.max(1, body.path("page").asInt(1)), lastPage);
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
