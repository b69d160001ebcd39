/*
 * Backend stand-in (see BackendStub): the visit endpoints (url_visits_*).
 */
package backend;

import backend.BackendStub.Failure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class VisitApi {

    private static final String[] TEXTS = {"title", "address", "clientName", "preVisitInformation", "postVisitInformation"};

    private final BackendStub stub;

    VisitApi(BackendStub stub) {
        this.stub = stub;
        stub.privateRoute("app/visits", this::list);
        stub.privateRoute("app/visits/add", this::add);
        stub.privateRoute("app/visits/update", this::update);
        stub.privateRoute("app/visits/status", this::updateStatus);
        stub.privateRoute("app/visits/remove", this::remove);
    }

    /** The user's visits on "date" (yyyy-MM-dd), of one status when "status" is given, by time. */
    private Object list(ObjectNode body, ObjectNode user) throws Failure {
        String date = body.path("date").asText();
        try {
            LocalDate.parse(date);
        } catch (DateTimeParseException e) {
            throw new Failure("invalid_date", "Data inválida.");
        }
        Integer status = body.has("status") ? status(body) : null;
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode visit : stub.list("visits")) {
            if (visit.get("userId").asInt() == user.get("id").asInt()
                    && visit.get("visitDateTime").asText().startsWith(date + " ")
                    && (status == null || visit.get("status").asInt() == status)) found.add(visit);
        }
        found.sort(Comparator.comparing(visit -> visit.get("visitDateTime").asText()));
        return found;
    }

    private Object add(ObjectNode body, ObjectNode user) throws Failure {
        ObjectNode visit = BackendStub.JSON.createObjectNode();
        visit.put("id", stub.nextId("visits"));
        visit.put("userId", user.get("id").asInt());
        visit.put("lgwId", 0);
        visit.put("createdAt", LocalDateTime.now().format(BackendStub.DATE_TIME));
        write(visit, body);
        stub.list("visits").add(visit);
        return visit;
    }

    private Object update(ObjectNode body, ObjectNode user) throws Failure {
        ObjectNode visit = visitOf(body, user);
        write(visit, body);
        return visit;
    }

    private Object updateStatus(ObjectNode body, ObjectNode user) throws Failure {
        ObjectNode visit = visitOf(body, user);
        visit.put("status", status(body));
        visit.put("updatedAt", LocalDateTime.now().format(BackendStub.DATE_TIME));
        return visit;
    }

    private Object remove(ObjectNode body, ObjectNode user) throws Failure {
        ObjectNode visit = visitOf(body, user);
        ArrayNode visits = stub.list("visits");
        for (int i = 0; i < visits.size(); i++) {
            if (visits.get(i) == visit) {
                visits.remove(i);
                break;
            }
        }
        return visit;
    }

    /** Title and date-time are required; status is 0 (awaiting) or 1 (done), as number or text. */
    private static void write(ObjectNode visit, ObjectNode body) throws Failure {
        if (body.path("title").asText("").trim().isEmpty()) throw new Failure("invalid_title", "O título é obrigatório.");
        try {
            LocalDateTime.parse(body.path("visitDateTime").asText(), BackendStub.DATE_TIME);
        } catch (DateTimeParseException e) {
            throw new Failure("invalid_date", "Data da visita inválida.");
        }
        int status = status(body);
        for (String field : TEXTS) visit.put(field, body.path(field).asText(""));
        visit.put("visitDateTime", body.get("visitDateTime").asText());
        visit.put("status", status);
        visit.put("updatedAt", LocalDateTime.now().format(BackendStub.DATE_TIME));
    }

    private static int status(ObjectNode body) throws Failure {
        String status = body.path("status").asText();
        if (!status.equals("0") && !status.equals("1")) throw new Failure("invalid_status", "Status inválido.");
        return Integer.parseInt(status);
    }

    /** The visit "id" names, if it is the user's. */
    private ObjectNode visitOf(ObjectNode body, ObjectNode user) throws Failure {
        for (JsonNode visit : stub.list("visits")) {
            if (visit.get("id").asText().equals(body.path("id").asText())
                    && visit.get("userId").asInt() == user.get("id").asInt()) return (ObjectNode) visit;
        }
        throw new Failure("visit_not_found", "Visita não encontrada.");
    }
}
