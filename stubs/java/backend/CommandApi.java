/*
 * Backend stand-in (see BackendStub): the command endpoints (url_load_commands, url_load_command_parameters, url_send_commands).
 * data.json "commands" lists the commands per vehicle model; "commandParameters" the parameters per
 * command key (options or a text field with the stand-in's own "pattern"); a command missing there
 * takes no parameter. Sent commands are recorded in "sentCommands".
 */
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.LocalDateTime;
import java.util.List;

class CommandApi {

    /** The parameter name the app reads as "no parameter" (R.string.without_parameter). */
    static final String WITHOUT_PARAMETER = "Sem parâmetro";

    private final BackendStub stub;

    CommandApi(BackendStub stub) {
        this.stub = stub;
        stub.privateRoute("app/commands", this::commands);
        stub.privateRoute("app/commands/parameters", this::parameters);
        stub.privateRoute("app/commands/send", this::send);
    }

    /** The commands the model of the user's vehicle accepts. */
    private Object commands(ObjectNode body, ObjectNode user) throws BackendStub.Failure {
        JsonNode commands = stub.data.path("commands").get(stub.devices.vehicleOf(user, body.path("device")).path("model").asText());
        return commands == null ? BackendStub.JSON.createArrayNode() : commands.deepCopy();
    }

    /** The parameters of the chosen command, or the "without parameter" marker. */
    private Object parameters(ObjectNode body, ObjectNode user) throws BackendStub.Failure {
        ArrayNode view = BackendStub.JSON.createArrayNode();
        JsonNode params = parametersOf(commandOf(body, stub.devices.vehicleOf(user, body.path("device"))));
        if (params == null) {
            view.addObject().put("id", 0).put("name", WITHOUT_PARAMETER).put("value", "").put("disabled", true);
        } else {
            for (JsonNode param : params) view.add(((ObjectNode) param.deepCopy()).without("pattern"));
        }
        return view;
    }

    /** Checks the command and every parameter against what the vehicle accepts, then records it. */
    private Object send(ObjectNode body, ObjectNode user) throws BackendStub.Failure {
        ObjectNode vehicle = stub.devices.vehicleOf(user, body.path("device"));
        JsonNode command = commandOf(body, vehicle);
        JsonNode expected = parametersOf(command);
        JsonNode sent = body.path("commandParameter");
        ObjectNode record = BackendStub.JSON.createObjectNode();
        record.put("id", stub.list("sentCommands").size() + 1);
        record.put("userId", user.get("id").asInt());
        record.put("deviceId", vehicle.get("deviceId").asText());
        record.put("command", command.get("key").asText());
        record.put("label", command.get("label").asText());
        record.put("date", LocalDateTime.now().format(BackendStub.DATE_TIME));
        ArrayNode values = record.putArray("parameters");
        for (JsonNode param : sent) {
            if (expected == null || find(expected, param.path("id").asInt()) == null) {
                throw new BackendStub.Failure("invalid_parameter", "Parâmetro não aceito: " + param.path("name").asText());
            }
        }
        for (JsonNode param : expected == null ? List.<JsonNode>of() : expected) {
            JsonNode given = find(sent, param.get("id").asInt());
            String value = given == null ? "" : given.path("value").asText("");
            if (!accepts(param, value)) {
                throw new BackendStub.Failure("invalid_parameter", "Parâmetro não aceito: " + param.get("name").asText());
            }
            values.addObject().put("id", param.get("id").asInt()).put("name", param.get("name").asText()).put("value", value);
        }
        stub.list("sentCommands").add(record);
        return BackendStub.envelope(record, "Comando enviado.");
    }

    private static boolean accepts(JsonNode param, String value) {
        if (param.has("options")) {
            for (JsonNode option : param.get("options")) {
                if (option.path("value").asText().equals(value)) return true;
            }
            return false;
        }
        return value.matches(param.path("pattern").asText(".+"));
    }

    private static JsonNode find(JsonNode params, int id) {
        for (JsonNode param : params) {
            if (param.path("id").asInt() == id) return param;
        }
        return null;
    }

    /** The request's command (name is the key, value the id, as CommandService sends them), when the vehicle's model accepts it. */
    private JsonNode commandOf(ObjectNode body, ObjectNode vehicle) throws BackendStub.Failure {
        JsonNode asked = body.path("command");
        for (JsonNode command : stub.data.path("commands").path(vehicle.path("model").asText())) {
            if (command.get("key").asText().equals(asked.path("name").asText())
                    && command.get("id").asInt() == asked.path("value").asInt(-1)) return command;
        }
        throw new BackendStub.Failure("invalid_command", "Comando não aceito pelo veículo.");
    }

    /** The command's parameters, or null when it takes none. */
    private JsonNode parametersOf(JsonNode command) {
        return stub.data.path("commandParameters").get(command.get("key").asText());
    }
}
