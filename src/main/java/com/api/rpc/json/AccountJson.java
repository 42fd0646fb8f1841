/*
 * Wraps a JSON object describing an account and turns it into a Payload. The constructor parses
 * the string and copies six string fields into private fields. Any field that getString cannot
 * supply becomes an empty string, so a missing key never stops construction. toPayload always
 * writes the type, then adds either the primary group or the secondary group of fields, never
 * both.
 */
package com.api.rpc.json;

import com.api.rpc.constants.Keys;
import com.api.rpc.model.Payload;
import com.api.rpc.util.Validators;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountJson extends JSONObject {
    /**
     * Each field is non-null after construction: it holds either the parsed value or an empty
     * string.
     */
    private String type, primaryFirst, primarySecond, secondaryFirst, secondarySecond, secondaryThird;
    public AccountJson(String jsonString) throws JSONException {
        // A malformed string makes the JSONObject constructor throw JSONException, and that
        // exception leaves this constructor. Only the per-key lookups below are caught.
        super(jsonString);
        try {
            // When getString throws, for example because the key is absent, the field falls back
            // to an empty string rather than failing the whole object.
            type = getString(Keys.TYPE);
        } catch (JSONException e) {
            type = "";
        }
        try {
            primaryFirst = getString(Keys.PRIMARY_FIRST);
        } catch (JSONException e) {
            primaryFirst = "";
        }
        try {
            primarySecond = getString(Keys.PRIMARY_SECOND);
        } catch (JSONException e) {
            primarySecond = "";
        }
        try {
            secondaryFirst = getString(Keys.SECONDARY_FIRST);
        } catch (JSONException e) {
            secondaryFirst = "";
        }
        try {
            secondarySecond = getString(Keys.SECONDARY_SECOND);
        } catch (JSONException e) {
            secondarySecond = "";
        }
        try {
            secondaryThird = getString(Keys.SECONDARY_THIRD);
        } catch (JSONException e) {
            secondaryThird = "";
        }
    }

    public Payload toPayload() {
        Payload payload = new Payload();
        payload.put(Keys.TYPE, type);
        // The type is compared case-insensitively. An empty type, which a missing key produces, is
        // never equal to Keys.Types.PRIMARY, so it takes the secondary branch.
        if (type.equalsIgnoreCase(Keys.Types.PRIMARY)) {
            // A field is added only when Validators.isEmpty rejects it. For example, an empty
            // primaryFirst is left out of the payload, while the type key is still present.
            if (!Validators.isEmpty(primaryFirst)) {
                payload.put(Keys.PRIMARY_FIRST, primaryFirst);
            }
            if (!Validators.isEmpty(primarySecond)) {
                payload.put(Keys.PRIMARY_SECOND, primarySecond);
            }
        } else {
            if (!Validators.isEmpty(secondaryFirst)) {
                payload.put(Keys.SECONDARY_FIRST, secondaryFirst);
            }
            if (!Validators.isEmpty(secondarySecond)) {
                payload.put(Keys.SECONDARY_SECOND, secondarySecond);
            }
            if (!Validators.isEmpty(secondaryThird)) {
                payload.put(Keys.SECONDARY_THIRD, secondaryThird);
            }
        }
        return payload;
    }
}
