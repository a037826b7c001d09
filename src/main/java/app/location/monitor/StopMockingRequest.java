/*
 * Declares the location-monitor.stop-mocking request, which carries no fields. Its Response
 * reports success through a single serialized boolean flag.
 */
package app.location.monitor;

import com.appspector.sdk.core.message.AnsRequest;
import com.appspector.sdk.core.message.Request;
import com.fasterxml.jackson.annotation.JsonProperty;

@Request("location-monitor.stop-mocking")
public class StopMockingRequest implements AnsRequest<StopMockingRequest.Response> {

    public static class Response {

        @JsonProperty("success")
        boolean success;

        public Response(boolean success) {
            this.success = success;
        }
    }
}
