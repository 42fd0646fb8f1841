/*
 * Assembles a Request from a procedure name, a payload and the callback that will receive the
 * result.
 */
package com.api.rpc.util;

import com.api.rpc.model.Payload;
import com.api.rpc.request.Request;

public class RequestBuilder {
    public static Request build(ResultCallback callback, String procedureName, Payload payload) throws Exception {
        Request request = new Request();
        request.setProcedureName(procedureName);
        request.setPayload(payload);
        request.setCallback(callback);

        return request;
    }

}
