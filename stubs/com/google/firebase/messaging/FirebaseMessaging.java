/*
 * Stand-in for Firebase Cloud Messaging's topic calls, whose SDK registers topics with Google's
 * servers. Here the subscribed topics are kept in memory, and a name outside FCM's topic
 * pattern gives a failed Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public final class FirebaseMessaging {
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static FirebaseMessaging instance;
    private final Set<String> topics = new HashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /**
     * The returned Task is already complete, whereas FCM's finishes only once the subscription
     * reaches its servers.
     */
    public synchronized Task<Void> subscribeToTopic(String topic) {
        if (!valid(topic)) return invalid(topic);
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        if (!valid(topic)) return invalid(topic);
        topics.remove(topic);
        return Tasks.forResult(null);
    }

    private static boolean valid(String topic) {
        return topic != null && TOPIC.matcher(topic).matches();
    }

    private static Task<Void> invalid(String topic) {
        return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
    }
}
