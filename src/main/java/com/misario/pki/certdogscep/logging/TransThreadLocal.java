package com.misario.pki.certdogscep.logging;

public class TransThreadLocal
{
    // Holds the current transaction ID per thread for logging
    public static final ThreadLocal<TransactionId> transThreadLocal = new ThreadLocal<>();

    public static void SetTransId(TransactionId trans) {
        // Setting the thread local with the new object.
        transThreadLocal.set(trans);
    }

    public static void Unset(){
        transThreadLocal.remove();
    }

    public static TransactionId GetTransId() {
        // Null when this thread has no ID, such as after Unset.
        return transThreadLocal.get();
    }
}
