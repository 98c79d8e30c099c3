/*
 * Holds a per-request identifier for log lines, defaulting to a value taken from the clock, and
 * records when the object was created.
 */
package com.misario.pki.certdogscep.logging;

import java.util.Date;

public class TransactionId
{
    String m_transactionId = "No Trans Id";
    Date m_startTime = new Date();

    public TransactionId(String transId)
    {
        // A null or empty argument yields System.nanoTime divided by 100, written as a decimal
        // string.
        if (transId == null || transId.length() == 0)
            m_transactionId = "" + (System.nanoTime() / 100);
        else
            m_transactionId = transId;
    }

    /**
     * @return the transId
     */
    public String getTransId()
    {
        return m_transactionId;
    }

    @Override
    public String toString()
    {
        return m_transactionId;
    }
}
