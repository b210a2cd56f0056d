/*
 * Builds a JobParameters for tests by reflection, since the class has no public constructor. It
 * takes the declared constructor with the most parameters and fills each slot by its type: the job
 * id, zero, false or the extras bundle. Slots of any other type stay null.
 */
package com.quatefen.open.sync;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

import java.lang.reflect.Constructor;

/** JobParameters has no public constructor: fill the platform one by parameter type. */
public final class JobParams {
    private JobParams() {
    }

    public static JobParameters of(int jobId, PersistableBundle extras) throws Exception {
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            // The comparison is strict, so when two constructors tie on parameter count the one
            // found first is kept.
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) {
                widest = c;
            }
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                // Only the first int slot receives the job id; any later int parameter gets 0.
                args[i] = idSet ? 0 : jobId;
                idSet = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == long.class) {
                args[i] = 0L;
            } else if (types[i] == PersistableBundle.class) {
                args[i] = extras;
            }
        }
        // The constructor is not public, so newInstance would fail without this call.
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }
}
