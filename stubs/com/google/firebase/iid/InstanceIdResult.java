// Stand-in for com.google.firebase.iid (firebase-iid needs Google's servers to issue a token): one random token per process.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
