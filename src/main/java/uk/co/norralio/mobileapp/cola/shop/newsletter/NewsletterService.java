/*
 * Declares one call that subscribes an email address and reports whether it worked.
 */
package uk.co.norralio.mobileapp.cola.shop.newsletter;

public interface NewsletterService {

    boolean subscribe(String emailAddress);

}
