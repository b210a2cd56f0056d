// Stand-in for the Marketing Cloud SDK: InitializationStatus.
package com.salesforce.marketingcloud;

public class InitializationStatus {
    private final boolean usable;
    private final Throwable error;

    InitializationStatus(boolean usable, Throwable error) {
        this.usable = usable;
        this.error = error;
    }

    public boolean isUsable() {
        return usable;
    }

    public Throwable unrecoverableException() {
        return error;
    }
}
