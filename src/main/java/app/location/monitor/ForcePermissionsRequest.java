/*
 * Declares the location-monitor.force-permissions request, which carries no fields. Its Result
 * reports success through a single serialized flag.
 */
package app.location.monitor;

import com.appspector.sdk.core.message.AnsRequest;
import com.appspector.sdk.core.message.Request;
import com.fasterxml.jackson.annotation.JsonProperty;

@Request("location-monitor.force-permissions")
public class ForcePermissionsRequest implements AnsRequest<ForcePermissionsRequest.Result> {

    public static class Result {

        @JsonProperty("success")
        boolean success;

        public Result(boolean success) {
            this.success = success;
        }
    }
}
