/*
 * Carries one remote call as three plain mutable fields; each getter returns exactly what its
 * setter last stored, and null before any set.
 */
package com.api.rpc.request;

import com.api.rpc.model.Payload;
import com.api.rpc.util.ResultCallback;

/**
 * A remote procedure call: the procedure's name, its payload and the callback for its result.
 */
public class Request {
    private String procedureName;
    /**
     * Kept by reference, so entries put into the Payload after setPayload show through getPayload.
     */
    private Payload payload;
    private ResultCallback callback;

    public String getProcedureName() {
        return procedureName;
    }

    public void setProcedureName(String procedureName) {
        this.procedureName = procedureName;
    }

    public Payload getPayload() {
        return payload;
    }

    public void setPayload(Payload payload) {
        this.payload = payload;
    }

    public ResultCallback getCallback() {
        return callback;
    }

    public void setCallback(ResultCallback callback) {
        this.callback = callback;
    }
}
