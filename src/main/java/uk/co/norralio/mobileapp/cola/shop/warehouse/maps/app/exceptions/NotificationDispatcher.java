package uk.co.norralio.mobileapp.cola.shop.warehouse.maps.app.exceptions;

/**
 * A dispatcher that can send Android notifications.
 */
public interface NotificationDispatcher {

    /**
     * Post a notification with a default title.
     * @param pNotification The notification text
     */
    void postNotification(String pNotification);

    /**
     * Post a notification with the given title.
     * @param pTitle The notification title
     * @param pNotification The notification text
     */
    void postNotification(String pTitle, String pNotification);

}
