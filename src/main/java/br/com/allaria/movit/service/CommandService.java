/*
 * Posts device command requests: listing a device's commands, loading a command's parameters and
 * sending a command with its parameters. Each response goes straight to the caller's listener.
 * Before a command is sent, a copy has its name set from its key and its value from its id, and
 * only the copy goes into the request.
 */
package br.com.allaria.movit.service;

import android.content.Context;

import br.com.allaria.movit.R;
import br.com.allaria.movit.interfaces.RequestDoneListener;
import br.com.allaria.movit.model.Command;
import br.com.allaria.movit.model.CommandParameter;
import br.com.allaria.movit.model.Device;
import br.com.allaria.movit.model.Response;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandService {
    /**
     * Built when the class loads, so getInstance always returns the same object without any check.
     */
    private static final CommandService commandService = new CommandService();

    public static CommandService getInstance() {
        return commandService;
    }

    private CommandService() {

    }

    /**
     * Works on a clone, so the caller's command keeps its own name and value. The request carries
     * the prepared command, the device and the parameter list under "commandParameter".
     */
    public void send(Command command, List<CommandParameter> commandParameters, Device device, Context context, final RequestDoneListener<Response<Object>> requestDoneListener) {
        Map<String, Object> requestParams = new HashMap<>();
        Command commandClone = command.getClone();
        commandClone.setName(commandClone.getKey());
        commandClone.setValue(commandClone.getId());
        requestParams.put("command", commandClone);
        requestParams.put("device", device);
        requestParams.put("commandParameter", commandParameters);

        HttpService.getInstance().post(R.string.url_send_commands, requestParams, context, new HttpService.ResponseListener<Response<Object>>() {
            @Override
            public void onResponse(Response<Object> response) {
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<Response<Object>> getType() {
                return new TypeReference<Response<Object>>() {
                };
            }
        });
    }

    /**
     * Posts only the device and returns the command list unchanged.
     */
    public void getCommands(Device device, Context context, final RequestDoneListener<Response<List<Command>>> requestDoneListener) {
        Map<String, Object> requestParams = new HashMap<>();
        requestParams.put("device", device);

        HttpService.getInstance().post(R.string.url_load_commands, requestParams, context, new HttpService.ResponseListener<Response<List<Command>>>() {
            @Override
            public void onResponse(Response<List<Command>> response) {
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<Response<List<Command>>> getType() {
                return new TypeReference<Response<List<Command>>>() {
                };
            }
        });
    }

    /**
     * Prepares the command like send does and then nests a copy of it inside itself before posting
     * it with the device.
     */
    public void getCommandParameters(Command command, Device device, Context context, final RequestDoneListener<Response<List<CommandParameter>>> requestDoneListener) {
        Map<String, Object> requestParams = new HashMap<>();
        // The request gets a copy, as in send, so the caller's command is left as it is.
        command = command.copy();
        command.setName(command.getKey());
        command.setValue(command.getId());
        // The nested copy is taken after name and value are set, so it carries the same values.
        // Its own inner command is cleared, so the nesting stops at one level.
        Command commandCopy = command.copy();
        commandCopy.setCommand(null);
        command.setCommand(commandCopy);
        requestParams.put("command", command);
        requestParams.put("device", device);

        HttpService.getInstance().post(R.string.url_load_command_parameters, requestParams, context, new HttpService.ResponseListener<Response<List<CommandParameter>>>() {
            @Override
            public void onResponse(Response<List<CommandParameter>> response) {
                requestDoneListener.done(response);
            }

            @Override
            public TypeReference<Response<List<CommandParameter>>> getType() {
                return new TypeReference<Response<List<CommandParameter>>>() {
                };
            }
        });
    }

}
