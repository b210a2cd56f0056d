// Stand-in for the Marketing Cloud SDK: RegistrationManager (contact key of the device).
package com.salesforce.marketingcloud.registration;

import java.util.ArrayList;
import java.util.List;

public class RegistrationManager {

    public interface RegistrationEventListener {
        void onRegistrationReceived(Registration registration);
    }

    private final List<RegistrationEventListener> listeners = new ArrayList<>();
    private String contactKey;

    public synchronized void registerForRegistrationEvents(RegistrationEventListener listener) {
        listeners.add(listener);
    }

    public synchronized String getContactKey() {
        return contactKey;
    }

    public Editor edit() {
        return new Editor();
    }

    public class Editor {
        private String newContactKey;

        public Editor setContactKey(String contactKey) {
            this.newContactKey = contactKey;
            return this;
        }

        public boolean commit() {
            List<RegistrationEventListener> notify;
            synchronized (RegistrationManager.this) {
                contactKey = newContactKey;
                notify = new ArrayList<>(listeners);
            }
            Registration registration = new Registration(newContactKey);
            for (RegistrationEventListener l : notify) {
                l.onRegistrationReceived(registration);
            }
            return true;
        }
    }
}
