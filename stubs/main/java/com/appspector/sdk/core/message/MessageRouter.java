// Stand-in for the host SDK's router: the host SDK is not served by any registry here.
package com.appspector.sdk.core.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carries requests to the handlers registered under their @Request name and carries answers and
 * events back as JSON. Handlers run on the caller's thread.
 */
public class MessageRouter {

    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, Class<?>> requestClasses = new ConcurrentHashMap<>();
    private final Map<String, RequestHandler<?, ?>> handlers = new ConcurrentHashMap<>();
    private final Appendable events;

    /**
     * Events are written to the given output, one JSON line each.
     */
    public MessageRouter(Appendable events) {
        this.events = events;
    }

    public <T, Q extends AnsRequest<T>> void register(Class<Q> requestClass, RequestHandler<Q, T> handler) {
        String name = requestClass.getAnnotation(Request.class).value();
        requestClasses.put(name, requestClass);
        handlers.put(name, handler);
    }

    /**
     * Takes {"request": NAME, "body": {...}} and gives {"request": NAME, "answer": {...}}, or
     * {"request": NAME, "error": "..."} when there is no handler or it throws.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String handle(String message) throws IOException {
        JsonNode node = mapper.readTree(message);
        String name = node.path("request").asText();
        ObjectNode answer = mapper.createObjectNode().put("request", name);
        try {
            RequestHandler handler = handlers.get(name);
            if (handler == null) {
                throw new IllegalArgumentException("No handler for " + name);
            }
            JsonNode body = node.has("body") ? node.get("body") : mapper.createObjectNode();
            Object request = mapper.treeToValue(body, requestClasses.get(name));
            answer.set("answer", mapper.valueToTree(handler.handle((AnsRequest) request)));
        } catch (Exception e) {
            answer.put("error", e.toString());
        }
        return mapper.writeValueAsString(answer);
    }

    /**
     * Writes {"event": NAME, "body": {...}} under the event's @Event name.
     */
    public synchronized void sendEvent(Object event) {
        ObjectNode node = mapper.createObjectNode().put("event", event.getClass().getAnnotation(Event.class).value());
        node.set("body", mapper.valueToTree(event));
        try {
            events.append(mapper.writeValueAsString(node)).append('\n');
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
