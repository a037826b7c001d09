/*
 * Declares the location-monitor.get-auth-status request, which carries no fields. Its Response
 * serializes a single boolean under the key location.
 */
package app.location.monitor;

import com.appspector.sdk.core.message.AnsRequest;
import com.appspector.sdk.core.message.Request;
import com.fasterxml.jackson.annotation.JsonProperty;

@Request("location-monitor.get-auth-status")
public class GetAuthStatusRequest implements AnsRequest<GetAuthStatusRequest.Response> {

    public static class Response {

        @JsonProperty("location")
        boolean location;

        public Response(boolean location) {
            this.location = location;
        }
    }
}
