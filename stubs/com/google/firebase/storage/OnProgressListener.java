// Stand-in for Firebase Storage: listener of an upload's progress snapshots.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {

    void onProgress(ProgressT snapshot);
}
