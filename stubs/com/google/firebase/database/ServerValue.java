// Stand-in for Firebase Realtime Database: the server-time placeholder, replaced by the write time (ms) when written.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

    public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");
}
