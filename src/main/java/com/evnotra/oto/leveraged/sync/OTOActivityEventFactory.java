/*
 * Builds the activity event maps that the synchronizer queues and uploads. buildEvent creates the
 * common envelope with a name, a random id, a timestamp and a nested params map. Each specialised
 * builder fetches that same params map back out of the envelope, adds its own fields to it and
 * sets the scope to qat.
 */
package com.evnotra.oto.leveraged.sync;

import com.melronex.bend.BendInstallation;

import java.util.HashMap;
import java.util.UUID;

public final class OTOActivityEventFactory {

    private OTOActivityEventFactory() {
    }

    public static HashMap<String, Object> buildEvent(String eventName) {

        HashMap<String, Object> event = new HashMap<>();
        HashMap<String, Object> params = new HashMap<>();

        event.put("event", eventName);
        // A random UUID with its hyphens removed gives a 32-character hex id, one per event.
        event.put("eventID", UUID.randomUUID().toString().replace("-",""));
        // Milliseconds times 1,000,000 gives nanoseconds since the epoch at millisecond precision,
        // e.g. 1,500 ms becomes 1,500,000,000.
        event.put("occurredAt", System.currentTimeMillis() * 1000000L);

        params.put("app", "Academy Q Android");

        event.put("params", params);

        return event;

    }

    public static HashMap<String, Object> buildEventForPurchase(String productID) {

        HashMap<String, Object> event = buildEvent("QAT.Purchase");
        // The cast holds because buildEvent always stores a HashMap under params. Fields added
        // here appear in the returned event because it is the same map object.
        HashMap<String, Object> params = (HashMap<String, Object>)event.get("params");

        event.put("scope", "qat");
        params.put("productID", productID);

        return event;

    }

    public static HashMap<String, Object> buildEventForAttempt(String answerID, boolean correct, String contentID) {

        HashMap<String, Object> event = buildEvent("QAT.Attempt");
        HashMap<String, Object> params = (HashMap<String, Object>)event.get("params");

        event.put("scope", "qat");
        params.put("answerID", answerID);
        params.put("correct", correct);
        params.put("contentID", contentID);

        return event;

    }

    public static HashMap<String, Object> buildEventForFavorite(boolean isFavorite, String contentID, String volume) {

        HashMap<String, Object> event = buildEvent("QAT.Favorite");
        HashMap<String, Object> params = (HashMap<String, Object>)event.get("params");

        event.put("scope", "qat");
        params.put("isFavorite", isFavorite);
        params.put("contentID", contentID);
        params.put("volume", volume);

        return event;

    }

    public static HashMap<String, Object> buildEventForNoteText(String noteID, String contentID, String text, boolean deleted) {

        HashMap<String, Object> event = buildEvent("QAT.Note");
        HashMap<String, Object> params = (HashMap<String, Object>)event.get("params");

        String type = "text";

        event.put("scope", "qat");
        params.put("type", type);
        // The note GUID joins the type, the device id and the local note id with colons. For
        // example, a text note with id 42 yields "text:", then the device id, then ":42". The same
        // local id therefore gives different GUIDs on two devices or for the two note kinds.
        params.put("noteGUID", String.format("%s:%s:%s", type, BendInstallation.getCurrentInstallation().getDeviceId(), noteID));
        params.put("contentID", contentID);
        params.put("text", text);
        params.put("deleted", deleted);

        return event;

    }

    public static HashMap<String, Object> buildEventForNoteAudio(String noteID, String contentID, boolean deleted) {

        HashMap<String, Object> event = buildEvent("QAT.Note");
        HashMap<String, Object> params = (HashMap<String, Object>)event.get("params");

        String type = "audio";

        event.put("scope", "qat");
        params.put("type", type);
        params.put("noteGUID", String.format("%s:%s:%s", type, BendInstallation.getCurrentInstallation().getDeviceId(), noteID));
        params.put("contentID", contentID);
        params.put("deleted", deleted);

        return event;

    }

}
