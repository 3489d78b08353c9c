/*
 * Carries the unread count and the message list together as one result. The list stays null and
 * the count 0 until their setters are called.
 */
package affiliates.mobile.uy.edenred.edenredaffiliates.model.server_response;

import affiliates.mobile.uy.edenred.edenredaffiliates.model.NotificationMessage;

import java.util.List;

public class NotificationMessagesResponse {
    private int unreadCount;
    private List<NotificationMessage> notificationMessages;

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public List<NotificationMessage> getNotificationMessages() {
        return notificationMessages;
    }

    public void setNotificationMessages(List<NotificationMessage> notificationMessages) {
        this.notificationMessages = notificationMessages;
    }
}
