/*
 * Base fragment that prepares the host activity on creation, writes a "title" argument (text or
 * string resource id) into a header_title TextView, and binds the toolbar once the view exists and
 * again whenever view options ask for a header. runWhenIdle defers work until the main thread's
 * message queue goes idle, running it at most once and only while the fragment is still alive and
 * not being removed.
 */
package com.quatefen.open.base;

import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.TimingLog;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

public abstract class BaseFragment extends Fragment implements ViewOptions.ViewOptionsListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.prepareActivity(getActivity());
    }

    @Override
    public void onOptionsChanged(ViewOptions viewOptions) {
        // Delegates with a null theme source, so both option callbacks share one path.
        onOptionsChangedWithData(viewOptions, null);
    }

    @Override
    public void onOptionsChangedWithData(ViewOptions viewOptions, ThemeSource themeSource) {
        // Rebinding needs a created view; options arriving before onViewCreated or after the view
        // is destroyed are ignored.
        if(viewOptions.isShowHeader()) {
            View rootView = getView();
            if(rootView != null) {
                ToolbarBinder.bindWith(rootView, themeSource);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(view != null) {
            Bundle args = getArguments();
            if (args != null && args.containsKey("title")) {
                View headerTitle = view.findViewById(R.id.header_title);
                if (headerTitle instanceof TextView) {
                    Object title = args.get("title");
                    if (title instanceof CharSequence) {
                        ((TextView) headerTitle).setText((CharSequence) title);
                    } else if (title instanceof Integer) {
                        ((TextView) headerTitle).setText((Integer) title);
                    }
                }
            }
        }

        // Unlike the dialog base class, the toolbar is always bound here, with or without a title.
        ToolbarBinder.bindWith(view, (ThemeSource) null);
    }

    protected void runWhenIdle(final Runnable task) {
        final FragmentActivity activity = getActivity();
        // Without an attached activity the task is dropped, not queued.
        if(activity == null) {
            return;
        }
        // A weak reference lets the fragment be collected while the idle handler waits; the
        // handler then skips the task.
        final WeakReference weakFragment = new WeakReference(this);
        // Posting to the UI thread makes Looper.myQueue() return the main thread's queue rather
        // than the caller's.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        Fragment fragment = (Fragment) weakFragment.get();
                        if (fragment == null || fragment.isRemoving()) {
                            return false;
                        }

                        TimingLog.logMessage("Process in spare time: " + task);
                        task.run();
                        // Returning false unregisters the idle handler, so each call runs its task
                        // at most once.
                        return false;
                    }
                });
            }
        });
    }

}
