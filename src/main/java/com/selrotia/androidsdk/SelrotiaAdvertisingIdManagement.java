/*
 * Event sent as type advertising_id, saying whether an advertising ID was added or removed.
 */
package com.selrotia.androidsdk;

public class SelrotiaAdvertisingIdManagement extends SelrotiaEvent {
    public enum Action { ADD, REMOVE }

    SelrotiaAdvertisingIdManagement(Action action, String advertisingId) {
        addField("action", action == Action.ADD ? "add" : "remove");
        addField("advertising_id", advertisingId);
    }

    @Override
    String eventType() {
        return "advertising_id";
    }
}
