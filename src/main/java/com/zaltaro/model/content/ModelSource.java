/*
 * An AutoFetchable that adds no members of its own.
 */
package com.zaltaro.model.content;

public interface ModelSource extends AutoFetchable {
}
