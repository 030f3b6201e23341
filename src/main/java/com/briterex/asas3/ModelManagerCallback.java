/*
 * Receives the result code that ends a ModelManager update run.
 */
package com.briterex.asas3;

public interface ModelManagerCallback {
    void ModelFileUpdateResult(ModelManager.ModelManagerResultCode res);
}
