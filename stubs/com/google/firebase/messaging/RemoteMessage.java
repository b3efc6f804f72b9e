// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): only the members this project calls.
package com.google.firebase.messaging;

public class RemoteMessage {
    private final Notification notification;

    /** Builds a message; with no title and no body it is a data-only message (no notification). */
    public RemoteMessage(String title, String body) {
        notification = title == null && body == null ? null : new Notification(title, body);
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
