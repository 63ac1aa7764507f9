package com.selrotia.androidsdk;

public class SelrotiaPushEvent extends SelrotiaEvent {
    public enum Action { ADD, REMOVE }

    private final String type;

    SelrotiaPushEvent(Action action, String applicationId, String token) {
        this.type = "push_token";
        addField("action", action == Action.ADD ? "add" : "remove");
        // buildJSONEvent sets app_id to the current app ID; a token may belong to an earlier one.
        addField("token_app_id", applicationId);
        addField("token", token);
    }

    SelrotiaPushEvent(String pushMetadata) {
        this.type = "push_open";
        addField("push_metadata", pushMetadata);
    }

    @Override
    String eventType() {
        return type;
    }
}
