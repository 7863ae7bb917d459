package com.bellator.nr3akom.Helper;

/**
 * The kind of JSON body a request sends and expects back.
 */
public enum RequestType {
    jsonObject, jsonArray
}
