/*
 * Backend stand-in (see BackendStub): the reports endpoints (url_report, url_report_get_filter).
 * Every report is computed from the "positions" and "events" sections: movements and hourmeter
 * rows are the vehicle's ignition stretches.
 */
package backend;

import static backend.DeviceApi.isOn;

import backend.BackendStub.Failure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

class ReportApi {

    /** The length of a "yyyy-MM-dd HH:mm:ss" date's prefix each filter option keeps. */
    private static final Map<String, Integer> PREFIX = Map.of("Year", 4, "Month", 7, "Day", 10);
    private static final List<String> POSITION = List.of("date", "address", "speed", "odometer", "hourmeter", "voltage", "battery", "ignition");
    private static final List<String> EVENT = List.of("licensePlate", "date", "address", "description", "complement",
            "activationType", "activation", "activationId", "speed", "ignition");

    private final BackendStub stub;

    ReportApi(BackendStub stub) {
        this.stub = stub;
        stub.privateRoute("app/reports", this::report);
        stub.privateRoute("app/reports/filter", this::filter);
    }

    /** The rows of the asked type for devices[0] inside period.range, paged (route points: all of them). */
    private Object report(ObjectNode body, ObjectNode user) throws Failure {
        ObjectNode vehicle = stub.devices.vehicleOf(user, body.path("devices").path(0));
        JsonNode range = body.path("period").path("range");
        String from = range.path("startDateTime").asText();
        String to = range.path("endDateTime").asText();
        Predicate<JsonNode> inPeriod = row -> row.path("date").asText().compareTo(from) >= 0 && row.path("date").asText().compareTo(to) <= 0;
        List<JsonNode> rows = new ArrayList<>();
        String footer = null;
        switch (body.path("type").asText()) {
            case "position":
                for (JsonNode position : stub.devices.positions(vehicle, inPeriod)) {
                    ObjectNode row = ((ObjectNode) position.deepCopy()).retain(POSITION);
                    row.put("isIsca", vehicle.path("isIsca").asText()).put("isHybrid", vehicle.path("isHybrid").asText())
                            .put("originPosition", vehicle.path("originPosition").asText());
                    rows.add(row);
                }
                break;
            case "routePoint":
                for (JsonNode position : stub.devices.positions(vehicle, inPeriod)) {
                    rows.add(BackendStub.JSON.createObjectNode().put("latitude", position.path("latitude").asText())
                            .put("longitude", position.path("longitude").asText()).put("ignition", isOn(position) ? "1" : "0")
                            .put("date", position.path("date").asText()).put("speed", position.path("speed").asText()));
                }
                return rows;
            case "event":
                for (JsonNode event : stub.list("events")) {
                    if (event.path("deviceId").asText().equals(vehicle.get("deviceId").asText()) && inPeriod.test(event)) {
                        rows.add(((ObjectNode) event.deepCopy()).retain(EVENT));
                    }
                }
                rows.sort(Comparator.comparing(row -> row.path("date").asText()));
                break;
            case "movement":
                double distance = 0;
                int moving = 0;
                for (JsonNode[] stretch : stretches(stub.devices.positions(vehicle, inPeriod))) {
                    double km = stretch[1].path("odometer").asDouble() - stretch[0].path("odometer").asDouble();
                    rows.add(BackendStub.JSON.createObjectNode().put("startDate", stretch[0].path("date").asText())
                            .put("endDate", stretch[1].path("date").asText()).put("distance", number(km) + " KM")
                            .put("startAddress", stretch[0].path("address").asText()).put("endAddress", stretch[1].path("address").asText())
                            .put("status", isOn(stretch[0]) ? "ON" : "OFF"));
                    if (isOn(stretch[0]) && km > 0) {
                        distance += km;
                        moving++;
                    }
                }
                footer = String.format("Distância total: %s KM, Trechos: %d, Média: %s KM", number(distance), moving,
                        number(moving == 0 ? 0 : distance / moving));
                break;
            case "hourmeter":
                long total = 0;
                int worked = 0;
                for (JsonNode[] stretch : stretches(stub.devices.positions(vehicle, hourmeterFilter(body.path("filter"), inPeriod)))) {
                    if (!isOn(stretch[0])) continue;
                    long minutes = Duration.between(time(stretch[0]), time(stretch[1])).toMinutes();
                    total += minutes;
                    worked++;
                    rows.add(BackendStub.JSON.createObjectNode().put("date", stretch[0].path("date").asText())
                            .put("timeWorked", String.valueOf(minutes)).put("timeWorkedSum", total + " min"));
                }
                footer = String.format("Tempo total: %d min, Trechos: %d, Média: %d min", total, worked, worked == 0 ? 0 : total / worked);
                break;
            default:
                throw new Failure("invalid_report", "Tipo de relatório inválido.");
        }
        ObjectNode reply = BackendStub.envelope(DeviceApi.page(rows, body, row -> row), "");
        if (footer != null) reply.putObject("table").put("footer", footer);
        return reply;
    }

    /** The years, months, days or drivers of the vehicle's hourmeter data (its ignition ON stretches), in preData. */
    private Object filter(ObjectNode body, ObjectNode user) throws Failure {
        String option = body.path("preData").asText();
        if (!PREFIX.containsKey(option) && !option.equals("Driver")) throw new Failure("invalid_filter", "Filtro inválido.");
        Map<String, ObjectNode> found = new TreeMap<>();
        for (JsonNode[] stretch : stretches(stub.devices.positions(stub.devices.vehicleOf(user, body), row -> true))) {
            if (!isOn(stretch[0])) continue;
            ObjectNode entry = BackendStub.JSON.createObjectNode();
            String key = option.equals("Driver") ? stretch[0].path("driver").asText()
                    : stretch[0].path("date").asText().substring(0, PREFIX.get(option));
            if (option.equals("Driver")) {
                entry.put("fullName", key).put("driver_id", key);
            } else {
                String[] parts = key.split("-");
                entry.put("year", parts[0]);
                if (parts.length > 1) entry.put("month", parts[1]);
                if (parts.length > 2) entry.put("day", parts[2]);
            }
            found.put(key, entry);
        }
        ObjectNode reply = BackendStub.envelope(null, "");
        reply.set("preData", BackendStub.JSON.valueToTree(found.values()));
        return reply;
    }

    /** The hourmeter filter: Year, Month or Day (values yyyy, yyyy-MM, yyyy-MM-dd) or Driver; Period or none is the period. */
    private static Predicate<JsonNode> hourmeterFilter(JsonNode filter, Predicate<JsonNode> inPeriod) {
        String selected = filter.path("selected").asText("");
        String value = filter.path("value").asText("");
        if (PREFIX.containsKey(selected)) return row -> row.path("date").asText().startsWith(value);
        if (selected.equals("Driver")) return row -> row.path("driver").asText().equals(value);
        return inPeriod;
    }

    /**
     * Runs of positions with the same ignition, each as {first position, end}: the end is the first
     * position of the next run, or the run's own last position.
     */
    private static List<JsonNode[]> stretches(List<JsonNode> positions) {
        List<JsonNode[]> stretches = new ArrayList<>();
        for (int i = 0, j; i < positions.size(); i = j) {
            for (j = i; j < positions.size() && isOn(positions.get(j)) == isOn(positions.get(i)); j++) ;
            stretches.add(new JsonNode[]{positions.get(i), positions.get(Math.min(j, positions.size() - 1))});
        }
        return stretches;
    }

    private static LocalDateTime time(JsonNode position) {
        return LocalDateTime.parse(position.path("date").asText(), BackendStub.DATE_TIME);
    }

    /** 39.0 as "39", 6.5 as "6.5", with a dot: the footer's parts are split on commas. */
    private static String number(double value) {
        return BigDecimal.valueOf(value).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
