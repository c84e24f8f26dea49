/*
 * Callback that receives the result of a successful background operation.
 */
package com.raltalix.digivents.common.types;

public interface OnSuccess<T> {
    void success(T result);
}
