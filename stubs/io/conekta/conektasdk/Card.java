// Stand-in for io.conekta.conektasdk.Card (the Conekta SDK is not served here): the card data to
// tokenize. A month that is not 1..12 is rejected with the message "expMonth" (the app's caller
// expects this).
package io.conekta.conektasdk;

public class Card {
    final String name;
    final String number;
    final String cvc;
    final String expMonth;
    final String expYear;

    public Card(String name, String number, String cvc, String expMonth, String expYear) {
        int month;
        try {
            month = Integer.parseInt(expMonth.trim());
        } catch (RuntimeException e) {
            month = 0;
        }
        if (month < 1 || month > 12) {
            throw new IllegalArgumentException("expMonth");
        }
        this.name = name;
        this.number = number;
        this.cvc = cvc;
        this.expMonth = expMonth.trim();
        this.expYear = expYear;
    }
}
