/*
 * Builds, schedules and looks up JobScheduler jobs by id, and stores job extras in a
 * PersistableBundle in a way that works across API levels. A JobBuilder comes from newJobBuilder
 * and collects constraints and extras through chained calls. One of its schedule methods then
 * hands the built JobInfo to the system JobScheduler. Booleans are stored as real booleans on API
 * 22 and later, and as ints (-1 for true, 0 for false) before that, so on older devices they have
 * to be read back through getBooleanExtra. schedulePeriodic uses findJob to decide whether to keep
 * or replace a job already registered under the same id.
 */
package com.quatefen.sdk_common;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.util.Log;

import java.util.Collection;

/**
 * {@link android.app.job.JobInfo}のラッパー。
 */
public class JobCompat {

    /** ジョブの検索 */
    public static JobInfo findJob(Context context, int jobId) {
        // API 24 added getPendingJob for a direct lookup. Older levels scan every pending job for
        // a matching id and return null when none matches.
        JobScheduler jobScheduler = getJobScheduler(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return jobScheduler.getPendingJob(jobId);
        }
        for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
            if (jobInfo.getId() == jobId) {
                return jobInfo;
            }
        }
        return null;
    }

    /** ジョブビルダの作成 */
    public static JobCompat.JobBuilder newJobBuilder(Context context, Class<?> klass, int jobId) {
        // The ComponentName points at the given job service class in the caller's package, and the
        // id ties scheduling, lookup and cancel together.
        return new JobCompat.JobBuilder(jobId, new ComponentName(context, klass));
    }

    private static JobScheduler getJobScheduler(Context context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    public static boolean getBooleanExtra(JobParameters jobParameters, String key, boolean defaultValue) {
        return getBooleanExtra(jobParameters.getExtras(), key, defaultValue);
    }

    /**
     * A null bundle yields defaultValue. Before API 22 the value is read as the int written by
     * putBooleanExtra, and any nonzero int counts as true.
     */
    public static boolean getBooleanExtra(PersistableBundle extras, String key, boolean defaultValue) {
        if (extras == null) {
            return defaultValue;
        }
        // PersistableBundle gained boolean getters and setters in API 22, so this check must match
        // the one in putBooleanExtra for a value to be read back the way it was stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return extras.getBoolean(key, defaultValue);
        }
        return intToBoolean(extras.getInt(key, booleanToInt(defaultValue)));
    }

    /**
     * Returns the same bundle for chaining, or returns null without writing anything when extras
     * is null.
     */
    public static PersistableBundle putBooleanExtra(PersistableBundle extras, String key, boolean value) {
        if (extras == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            extras.putBoolean(key, value);
        } else {
            extras.putInt(key, booleanToInt(value));
        }
        return extras;
    }

    private static boolean intToBoolean(int value) {
        return !(value == 0);
    }

    private static int booleanToInt(boolean value) {
        // ~0 is -1 (all bits set). intToBoolean treats any nonzero value as true, so -1
        // round-trips to true and 0 to false.
        return value ? ~0 : 0;
    }

    /**
     * JobBuilderのラッパー。
     * @see android.app.job.JobInfo.Builder
     */
    public static class JobBuilder {

        /**
         * Kept so schedulePeriodic can look up an existing job with this id before scheduling.
         */
        private final int jobId;
        private final JobInfo.Builder builder;
        /**
         * Extras accumulate here and are attached to the builder only in build(), and only when
         * non-empty.
         */
        private final PersistableBundle extras;

        /**
         * Package-private; callers obtain instances through newJobBuilder.
         */
        JobBuilder(int jobId, ComponentName jobService) {
            this.jobId = jobId;
            builder = new JobInfo.Builder(jobId, jobService);
            extras = new PersistableBundle();
        }

        /**
         * 即時実行のジョブのスケジューリング
         * @param context 実行コンテキスト
         */
        public void scheduleImmediately(Context context) {
            // A zero minimum latency lets the job start as soon as its constraints allow. The 5000
            // ms override deadline forces it to run within about five seconds even if they are not
            // met.
            builder.setMinimumLatency(0).setOverrideDeadline(5000);
            scheduleJob(context);
        }

        /**
         * 周期実行のジョブのスケジューリング
         * <p>
         * SDK 21以降は15分周期による制約を受ける。
         * </p>
         * @param context 実行コンテキスト
         * @param interval 実行周期
         * @param replaceExists 既に同一IDのジョブが登録済みの場合にキャンセルして上書き
         * @return ジョブのスケジューリングの可否。falseの場合、既存ジョブが残る。
         */
        public boolean schedulePeriodic(Context context, long interval, boolean replaceExists) {
            // An existing job with the same id is cancelled when replaceExists is true. Otherwise
            // the method returns false and leaves that job untouched.
            JobScheduler jobScheduler = getJobScheduler(context);
            JobInfo jobInfo = findJob(context, jobId);
            if (jobInfo != null) {
                if (replaceExists) {
                    jobScheduler.cancel(jobInfo.getId());
                } else {
                    // 既に登録済みなので操作しない
                    return false;
                }
            }
            // API 26 exposes the platform minimum, and older levels assume 15 * 60 * 1000 = 900000
            // ms. Example: an interval of 60000 on an older device is raised to 900000 and a
            // warning is logged.
            long minInterval = Build.VERSION.SDK_INT >= 26 ? JobInfo.getMinPeriodMillis() : 15 * 60 * 1000;
            if (interval < minInterval) {
                Log.w("JobCompat", "interval is too small: " + interval
                        + ", change the min interval > " + minInterval);
                interval = minInterval;
            }
            builder.setPeriodic(interval);
            scheduleJob(context);
            return true;
        }

        private void scheduleJob(Context context) {
            JobScheduler jobScheduler = getJobScheduler(context);
            enqueue(jobScheduler);
        }

        private void enqueue(JobScheduler jobScheduler) {
            // The JobInfo is built at this point, so constraints or extras set on this builder
            // afterwards do not affect the job already scheduled.
            jobScheduler.schedule(build());
        }

        public JobBuilder setPersisted(boolean persist) {
            builder.setPersisted(persist);
            return this;
        }

        public JobBuilder setAnyNetwork() {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            return this;
        }

        public JobBuilder putLong(String key, long value) {
            extras.putLong(key, value);
            return this;
        }

        /**
         * Goes through putBooleanExtra so the stored form matches what getBooleanExtra expects on
         * the running API level.
         */
        public JobBuilder putBoolean(String key, boolean value) {
            putBooleanExtra(extras, key, value);
            return this;
        }

        public JobBuilder putString(String key, String value) {
            extras.putString(key, value);
            return this;
        }

        public JobBuilder putIntArray(String key, int[] value) {
            extras.putIntArray(key, value);
            return this;
        }

        /**
         * Stored as the Uri's string form. A null Uri writes nothing, so any earlier value under
         * the key stays in place.
         */
        public JobBuilder putUri(String key, Uri value) {
            if (value != null) {
                extras.putString(key, value.toString());
            }
            return this;
        }

        /**
         * {@link Bundle}に格納されている値をPersistableBundle形式に変換して格納する。
         * <p>
         * 格納できない値の形式がある場合はrejectedKeysにそのキーを格納して返す。
         * </p>
         * @param bundle 変換元のBundle
         * @param acceptedKeys 事前に生成済みのList（格納可能なキーを格納して返却）
         * @param rejectedKeys 事前に生成済みのList（格納不可能なキーを格納して返却）
         */
        public JobCompat.JobBuilder putAll(
                Bundle bundle,
                Collection<String> acceptedKeys,
                Collection<String> rejectedKeys) {
            // describeContents reports file descriptors anywhere in the bundle. This is only
            // logged; the loop below decides key by key what gets copied.
            if ((bundle.describeContents() & Parcelable.CONTENTS_FILE_DESCRIPTOR) != 0) {
                Log.w("JobCompat", "one of the keys contains file descriptor");
            }
            // A key is stored only if isSupportedValue accepts its value, and the instanceof chain
            // below must cover the same types, or a key is reported as accepted without being
            // stored. Either key list may be null to skip reporting.
            for (String key : bundle.keySet()) {
                // Keys whose value type is not in the supported list go to rejectedKeys and are
                // left out of the extras.
                Object v = bundle.get(key);
                if (isSupportedValue(v)) {
                    if (v instanceof Integer) {
                        extras.putInt(key, (Integer) v);
                    } else if (v instanceof Long) {
                        extras.putLong(key, (Long) v);
                    } else if (v instanceof Double) {
                        extras.putDouble(key, (Double) v);
                    } else if (v instanceof String) {
                        extras.putString(key, (String) v);
                    } else if (v instanceof int[]) {
                        extras.putIntArray(key, (int[]) v);
                    } else if (v instanceof long[]) {
                        extras.putLongArray(key, (long[]) v);
                    } else if (v instanceof double[]) {
                        extras.putDoubleArray(key, (double[]) v);
                    } else if (v instanceof String[]) {
                        extras.putStringArray(key, (String[]) v);
                    } else if (v instanceof PersistableBundle) {
                        extras.putPersistableBundle(key, (PersistableBundle) v);
                    } else if (v == null) {
                        // A null value is stored as a null String, so the key is still present in
                        // the extras.
                        extras.putString(key, null);
                    } else if (v instanceof Boolean) {
                        putBooleanExtra(extras, key, (Boolean) v);
                    } else if (v instanceof boolean[]) {
                        // Boolean arrays become int arrays of -1 and 0, for example {true, false}
                        // becomes {-1, 0}; a reader has to convert them back itself.
                        extras.putIntArray(key, toIntArray((boolean[]) v));
                    }
                    if (acceptedKeys != null) {
                        acceptedKeys.add(key);
                    }
                } else {
                    // サポートされていないなのでリジェクト
                    if (rejectedKeys != null) {
                        rejectedKeys.add(key);
                    }
                }
            }
            return this;
        }

        private int[] toIntArray(boolean[] value) {
            int[] array = new int[value.length];
            for (int i = 0; i < value.length; i++) {
                array[i] = booleanToInt(value[i]);
            }
            return array;
        }

        /**
         * Lists exactly the value types putAll can copy, null included; it accepts boolean and
         * boolean[] because putAll re-encodes them for older API levels.
         */
        public static boolean isSupportedValue(Object v) {
            return (v instanceof Integer) || (v instanceof Long) || (v instanceof Double)
                    || (v instanceof String) || (v instanceof int[]) || (v instanceof long[])
                    || (v instanceof double[]) || (v instanceof String[])
                    || (v instanceof PersistableBundle) || (v == null) || (v instanceof Boolean)
                    || (v instanceof boolean[]);
        }

        private JobInfo build() {
            // With no extras collected, setExtras is skipped and the job is built without them.
            if (extras != null && extras.size() > 0) {
                builder.setExtras(extras);
            }
            return builder.build();
        }

    }

}
