package com.api.rpc.model;

import java.util.LinkedHashMap;

/**
 * The named values of a request or of its result, in the order they were put.
 */
public class Payload extends LinkedHashMap<String, Object> {
}
