/*
 * Callback interface that receives the result Payload of a request.
 */
package com.api.rpc.util;

import com.api.rpc.model.Payload;

public interface ResultCallback {
    void onResult(Payload result);
}
