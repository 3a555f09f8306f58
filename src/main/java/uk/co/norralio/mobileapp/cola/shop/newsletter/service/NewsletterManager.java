package uk.co.norralio.mobileapp.cola.shop.newsletter.service;

public interface NewsletterManager {

    /**
     * Based on user prefs whether to present the newsletter sign up
     */
    boolean isNewsletterSignupNecessary();

    /**
     *  Display the newsletter signup screen
     */
    void startNewsletterSignup();
}
