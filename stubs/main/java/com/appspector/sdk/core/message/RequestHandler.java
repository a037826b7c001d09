// Stand-in for the host SDK's type: the host SDK is not served by any registry here.
package com.appspector.sdk.core.message;

/**
 * Answers one kind of request. A thrown exception becomes the request's error answer.
 */
public interface RequestHandler<Q extends AnsRequest<T>, T> {

    T handle(Q request) throws Exception;
}
