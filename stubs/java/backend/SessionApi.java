/*
 * Backend stand-in (see BackendStub): the session endpoints — client key, login, password,
 * e-mail, LGPD terms, user variables and settings, push tokens.
 */
package backend;

import backend.BackendStub.Failure;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.UUID;

class SessionApi {

    private static final String[] BRANDING = {"name", "primaryColor", "secondaryColor", "colorAc",
            "backgroundColor", "logo", "cliLogo", "path", "setup"};

    private final BackendStub stub;

    SessionApi(BackendStub stub) {
        this.stub = stub;
        stub.publicRoute("app/pub/client/load", this::loadClient);
        stub.publicRoute("app/pub/login", this::login);
        stub.publicRoute("app/pub/password/reset", this::resetPassword);
        stub.privateRoute("app/password/update", this::updatePassword);
        stub.privateRoute("app/user/email/check", (body, user) -> hasEmail(user));
        stub.privateRoute("app/user/email/update", this::updateEmail);
        stub.privateRoute("app/terms/accept", this::acceptTerms);
        stub.privateRoute("app/variables", this::variables);
        stub.privateRoute("app/settings/update", this::updateSettings);
        stub.privateRoute("app/notifications/register", this::registerPushToken);
        stub.privateRoute("app/notifications/remove", this::removePushToken);
    }

    private Object loadClient(ObjectNode body, ObjectNode none) {
        ObjectNode client = stub.find("clients", "key", body.path("key").asText().toUpperCase());
        ArrayNode data = BackendStub.JSON.createArrayNode();
        if (client == null) return BackendStub.envelope(data, "Acesso Negado");
        data.add(client.deepCopy().retain(BRANDING));
        return data;
    }

    private Object login(ObjectNode body, ObjectNode none) throws Failure {
        ObjectNode user = stub.find("users", "user", body.path("user").asText().trim());
        if (user == null || !user.get("client").asText().equals(body.path("key").asText())
                || !user.get("pass").asText().equals(body.path("pass").asText())) {
            throw new Failure("invalid_login", "Usuário ou senha inválidos.");
        }
        BackendStub.checkAccount(user);
        ObjectNode client = stub.clientOf(user);
        ObjectNode data = BackendStub.JSON.createObjectNode();
        data.set("id", user.get("id"));
        data.put("name", user.get("name").asText());
        data.put("email", user.path("email").asText(""));
        data.put("shouldChangePassword", user.path("shouldChangePassword").asInt());
        data.put("menuUsuarios", user.path("menuUsuarios").asInt());
        data.put("requireTermsAccept", user.path("requireTermsAccept").asText("0"));
        data.put("cliLogo", client.path("cliLogo").asText(""));
        data.put("path", client.get("path").asText());
        data.set("variables", user.get("variables"));
        ArrayNode permissions = data.putArray("permissions");
        for (JsonNode permission : user.get("permissions")) permissions.addObject().set("name", permission);
        ObjectNode reply = BackendStub.envelope(data, "");
        reply.put("token", stub.issueToken(user));
        return reply;
    }

    /** A new password goes to the user's e-mail: the stand-in keeps sent mails in "outbox". */
    private Object resetPassword(ObjectNode body, ObjectNode none) throws Failure {
        ObjectNode user = stub.find("users", "user", body.path("username").asText().trim());
        if (user == null || !user.path("email").asText().equalsIgnoreCase(body.path("email").asText().trim())) {
            throw new Failure("user_not_found", "Usuário e e-mail não conferem.");
        }
        String password = UUID.randomUUID().toString().substring(0, 8);
        user.put("pass", password);
        user.put("shouldChangePassword", 1);
        ObjectNode mail = stub.list("outbox").addObject();
        mail.put("to", user.get("email").asText());
        mail.put("body", "Sua nova senha é " + password);
        return BackendStub.envelope(null, "Uma nova senha foi enviada para " + user.get("email").asText() + ".");
    }

    private Object updatePassword(ObjectNode body, ObjectNode user) throws Failure {
        String newPass = body.path("newPass").asText();
        if (!user.get("pass").asText().equals(body.path("currentPass").asText())) {
            throw new Failure("invalid_password", "Senha atual incorreta.");
        }
        if (newPass.length() < 4) throw new Failure("invalid_password", "A nova senha deve ter ao menos 4 caracteres.");
        user.put("pass", newPass);
        user.put("shouldChangePassword", 0);
        return BackendStub.envelope(null, "Senha alterada com sucesso.");
    }

    private Object hasEmail(ObjectNode user) {
        ObjectNode data = BackendStub.JSON.createObjectNode();
        data.put("hasEmail", !user.path("email").asText("").isEmpty());
        return data;
    }

    private Object updateEmail(ObjectNode body, ObjectNode user) throws Failure {
        String email = body.path("newEmail").asText().trim();
        if (!email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")) throw new Failure("invalid_email", "E-mail inválido.");
        user.put("email", email);
        ObjectNode data = BackendStub.JSON.createObjectNode();
        data.putObject("user").put("email", email);
        return BackendStub.envelope(data, "E-mail cadastrado com sucesso.");
    }

    private Object acceptTerms(ObjectNode body, ObjectNode user) {
        user.put("requireTermsAccept", "0");
        return BackendStub.envelope(null, "Termos aceitos.");
    }

    /** The user's variables and the client's system variables (call-centre info, contract). */
    private Object variables(ObjectNode body, ObjectNode user) {
        ObjectNode data = BackendStub.JSON.createObjectNode();
        data.set("user", user.get("userVariables"));
        data.set("system", stub.clientOf(user).get("system"));
        return data;
    }

    private Object updateSettings(ObjectNode body, ObjectNode user) {
        JsonNode variables = body.path("user").path("variables");
        if (variables.isObject()) {
            ((ObjectNode) user.get("userVariables")).setAll((ObjectNode) variables);
            // The login's variables hold the same settings (e.g. showLicensePlateOrLabel).
            ObjectNode login = (ObjectNode) user.get("variables");
            variables.fieldNames().forEachRemaining(name -> {
                if (login.has(name)) login.set(name, variables.get(name));
            });
        }
        return BackendStub.envelope(null, "Configurações salvas.");
    }

    private Object registerPushToken(ObjectNode body, ObjectNode user) throws Failure {
        String token = body.path("token").asText("");
        if (token.isEmpty()) throw new Failure("invalid_token", "Token de notificação ausente.");
        removeToken(token);
        user.withArray("pushTokens").add(token);
        return BackendStub.envelope("registered", "");
    }

    private Object removePushToken(ObjectNode body, ObjectNode user) {
        return BackendStub.envelope(removeToken(body.path("token").asText("")) ? "removed" : "not_found", "");
    }

    private boolean removeToken(String token) {
        boolean removed = false;
        for (JsonNode other : stub.list("users")) {
            ArrayNode tokens = (ArrayNode) other.get("pushTokens");
            for (int i = tokens == null ? -1 : tokens.size() - 1; i >= 0; i--) {
                if (tokens.get(i).asText().equals(token)) {
                    tokens.remove(i);
                    removed = true;
                }
            }
        }
        return removed;
    }
}
