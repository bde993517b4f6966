/*
 * Computes each Data Money fee as amount × rate ÷ 100, so sending 10 at 0.20 gives 0.02 and
 * withdrawing 100 at 0.80 gives 0.8; the currency argument is never used.
 */
package com.brisafen.p.cu;

/* The Data Money tariff: each fee is a per cent of the amount. */
public class DataMoneyUtilities {
    public static final double SEND_PER_CENT = 0.20;
    public static final double SEND_AGENT_PER_CENT = 0.15;
    public static final double WITHDRAW_PER_CENT = 0.80;

    public double sendingCharges(double amount, String currency) {
        return amount * SEND_PER_CENT / 100;
    }

    public double sendingChargesAgent(double amount, String currency) {
        return amount * SEND_AGENT_PER_CENT / 100;
    }

    public double withdrawCharges(double amount, String currency) {
        return amount * WITHDRAW_PER_CENT / 100;
    }
}
