/*
 * Defines exactly two fetch states, INVALID and FETCHED, and nothing more.
 */
package com.zaltaro.model.content;

public enum FetchState {
    INVALID,

    FETCHED,
}
