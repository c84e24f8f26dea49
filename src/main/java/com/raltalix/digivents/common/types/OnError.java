/*
 * Callback that receives the exception of a failed background operation.
 */
package com.raltalix.digivents.common.types;

public interface OnError {
    void error(Exception ex);
}
