// Stand-in for the host SDK's type: the host SDK is not served by any registry here.
package com.appspector.sdk.core.message;

/**
 * A request that the host answers with a T.
 */
public interface AnsRequest<T> {
}
