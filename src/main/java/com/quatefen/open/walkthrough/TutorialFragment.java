/*
 * Runs a six-page setup walkthrough in a ViewPager with back, next and skip buttons, and logs page
 * views and an early exit to Flurry. Each page is a child fragment that may implement
 * WalkthroughCallbacks interfaces. StepStateChecker decides whether a button may move the pager,
 * WalkthroughStepListener is told about moves, OnNavigateListener is told about refused moves, and
 * StepValidator sets button visibility. Pages are looked up by position through
 * TutorialPagerAdapter.getFragment, and TutorialPage ordinals are the pager positions. Two flags,
 * saved in the instance state, keep the first-page and exit events from being logged twice.
 */
package com.quatefen.open.walkthrough;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.analytics.AnalyticsEnums;
import com.quatefen.open.analytics.FlurryManager;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.command.ViewOptions;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.JViewPager;
import com.pasonatquila.pasonamypage.R;

public class TutorialFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnKeyListener {

    private JViewPager pager;
    private JTextView backButton;
    private JTextView nextButton;
    private JTextView skipButton;
    /**
     * Becomes true once the first-page event is sent or any page is selected, and is kept across
     * recreation by onSaveInstanceState.
     */
    private boolean sentFirstPageFlag = false;
    /**
     * Becomes true once the back-key exit event on the introduction page is sent, so that event is
     * logged at most once.
     */
    private boolean sentExitFlag = false;

    public static TutorialFragment newInstance() {
        Bundle args = new Bundle();
        TutorialFragment fragment = new TutorialFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_walkthrough, container, false);

        getArguments();

        if(savedInstanceState != null) {
            // Each flag is restored only when its key is present, so a bundle saved without these
            // keys leaves both flags false.
            sentFirstPageFlag = (savedInstanceState.containsKey("arg_sent_flurry_first_page") && savedInstanceState.getBoolean("arg_sent_flurry_first_page"));
            sentExitFlag = (savedInstanceState.containsKey("arg_sent_flurry_exit") && savedInstanceState.getBoolean("arg_sent_flurry_exit"));
        }

        pager = (JViewPager) view.findViewById(R.id.pager);
        backButton = (JTextView) view.findViewById(R.id.back);
        nextButton = (JTextView) view.findViewById(R.id.next);
        skipButton = (JTextView) view.findViewById(R.id.skip);


        PagerAdapter pagerAdapter = new TutorialPagerAdapter(getChildFragmentManager());
        pager.setOnPageChangeListener(this);
        pager.setHorizontalScrollBarEnabled(false);
        // A limit equal to the page count (six) keeps every created page attached. Pages therefore
        // keep their state when the user moves away, and the skip loop sees live fragments.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.setAdapter(pagerAdapter);

        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("arg_sent_flurry_first_page", sentFirstPageFlag);
        bundle.putBoolean("arg_sent_flurry_exit", sentExitFlag);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshButtons();

        // pos is -1 when the view was never created; that fails the pos == 0 test, so nothing is
        // sent.
        int pos = (pager == null? -1 : pager.getCurrentItem());
        if(!sentFirstPageFlag && pos == 0) {
            FlurryManager.getInstance().sendLogEventWithPairs("tutorial_withdrawal",
                    new String[][]{{"page", AnalyticsEnums.SetupStep.TERMS.value()}});
            sentFirstPageFlag = true;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Setting the flag here stops a later onResume from logging page 0 again, because this method
     * already logs whichever page was selected. Each page maps to one SetupStep: INTRODUCTION to
     * TERMS, SPOT to AREA, FINISH to COMPLETE, and the others to their own names.
     */
    @Override
    public void onPageSelected(int position) {
        updateButtons(position);

        if(!sentFirstPageFlag) {
            sentFirstPageFlag = true;
        }
        // values()[position] relies on the adapter count being the enum length, so every pager
        // position is a valid ordinal.
        switch (TutorialPage.values()[position]) {
            case INTRODUCTION:
                FlurryManager.getInstance().sendLogEventWithPairs("tutorial_withdrawal",
                        new String[][]{{"page", AnalyticsEnums.SetupStep.TERMS.value()}});
                break;
            case EVENT_LOCATION:
                FlurryManager.getInstance().sendLogEventWithPairs("tutorial_withdrawal",
                        new String[][]{{"page", AnalyticsEnums.SetupStep.EVENT_LOCATION.value()}});
                break;
            case DESIGN:
                FlurryManager.getInstance().sendLogEventWithPairs("tutorial_withdrawal",
                        new String[][]{{"page", AnalyticsEnums.SetupStep.DESIGN.value()}});
                break;
            case SPOT:
                FlurryManager.getInstance().sendLogEventWithPairs("tutorial_withdrawal",
                        new String[][]{{"page", AnalyticsEnums.SetupStep.AREA.value()}});
                break;
            case ACCOUNT:
                FlurryManager.getInstance().sendLogEventWithPairs("tutorial_withdrawal",
                        new String[][]{{"page", AnalyticsEnums.SetupStep.ACCOUNT.value()}});
                break;
            case FINISH:
                FlurryManager.getInstance().sendLogEventWithPairs("tutorial_withdrawal",
                        new String[][]{{"page", AnalyticsEnums.SetupStep.COMPLETE.value()}});
                break;
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * When Back is pressed on the introduction page, this logs once that the terms were left
     * without consent, along with whether the terms had been shown. It returns false so the key
     * still gets its usual handling.
     */
    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Fragment item = getCurrentFragment();
            if(item instanceof WalkthroughIntroductionFragment) {
                if (!sentExitFlag) {
                    FlurryManager.getInstance().sendLogEventWithPairs("tutorial_terms",
                            new String[]{"consent", AnalyticsEnums.BooleanValue.FALSE.value()},
                            new String[]{"show", AnalyticsEnums.BooleanValue.valueOfSelf(((WalkthroughIntroductionFragment) item).isTermsShown()).value()});
                    sentExitFlag = true;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // A null view becomes -1, which matches no case, so nothing happens.
        switch (view != null ? view.getId() : -1) {
            case R.id.back:
                if (pager != null) {
                    Fragment item = getCurrentFragment();
                    // A page without StepStateChecker never blocks Back. A page that implements it
                    // must return true from canSkip before the pager moves; otherwise the page
                    // gets onNavigate(BACK) and the pager stays put.
                    if (!(item instanceof WalkthroughCallbacks.StepStateChecker)
                            || ((WalkthroughCallbacks.StepStateChecker) item).canSkip()) {
                        if (item instanceof WalkthroughCallbacks.WalkthroughStepListener) {
                            ((WalkthroughCallbacks.WalkthroughStepListener) item).onBack();
                        }
                        // Clamped at 0: on the first page, the page still receives onBack but the
                        // pager stays on page 0.
                        pager.setCurrentItem(Math.max(0, pager.getCurrentItem() - 1), true);
                    } else {
                        if (item instanceof WalkthroughCallbacks.OnNavigateListener) {
                            ((WalkthroughCallbacks.OnNavigateListener) item)
                                    .onNavigate(WalkthroughCallbacks.NavigationDirection.BACK);
                        }
                    }
                }
                break;
            case R.id.next:
                if (pager != null) {
                    Fragment item = getCurrentFragment();
                    if (!(item instanceof WalkthroughCallbacks.StepStateChecker)
                            || ((WalkthroughCallbacks.StepStateChecker) item).canProceed()) {
                        if (item instanceof WalkthroughCallbacks.WalkthroughStepListener) {
                            ((WalkthroughCallbacks.WalkthroughStepListener) item).onNext();
                        }
                        // Clamped at the last index, 5: on FINISH, onNext is still delivered but
                        // the pager does not move.
                        pager.setCurrentItem(Math.min(TutorialPage.values().length - 1, pager.getCurrentItem() + 1), true);
                    } else {
                        if (item instanceof WalkthroughCallbacks.OnNavigateListener) {
                            ((WalkthroughCallbacks.OnNavigateListener) item)
                                    .onNavigate(WalkthroughCallbacks.NavigationDirection.NEXT);
                        }
                    }
                }
                break;
            case R.id.skip:
                if (pager != null) {
                    Fragment item = getCurrentFragment();
                    // Skip needs the current page to report isReady, not canProceed.
                    if (!(item instanceof WalkthroughCallbacks.StepStateChecker)
                            || ((WalkthroughCallbacks.StepStateChecker) item).isReady()) {
                        // Walks forward from the current page, calling onSkip on each ready page,
                        // and stops at the first page whose isReady is false. Example: on page 1,
                        // with pages 1 and 2 ready and page 3 not ready, pages 1 and 2 get onSkip
                        // and the pager lands on 3. If every page through 5 is ready, reachable
                        // ends at 6 and is clamped to 5.
                        int reachable = pager.getCurrentItem();
                        for (; reachable < TutorialPage.values().length; reachable++) {
                            item = getFragmentAt(reachable);
                            if (item instanceof WalkthroughCallbacks.StepStateChecker
                                    && !((WalkthroughCallbacks.StepStateChecker) item).isReady()) {
                                break;
                            }
                            if (item instanceof WalkthroughCallbacks.WalkthroughStepListener) {
                                ((WalkthroughCallbacks.WalkthroughStepListener) item).onSkip();
                            }
                        }
                        pager.setCurrentItem(Math.min(TutorialPage.values().length - 1, reachable));
                    } else {
                        if (item instanceof WalkthroughCallbacks.OnNavigateListener) {
                            ((WalkthroughCallbacks.OnNavigateListener) item)
                                    .onNavigate(WalkthroughCallbacks.NavigationDirection.SKIP);
                        }
                    }
                }
                break;
        }
    }

    private Fragment getCurrentFragment() {
        return pager == null? null : getFragmentAt(pager.getCurrentItem());
    }

    /**
     * instantiateItem returns the fragment already added for that position or creates one, so a
     * lookup can create a page that has not been shown yet. Returns null when there is no pager or
     * the adapter is of another type.
     */
    private Fragment getFragmentAt(int position) {
        if (pager == null) {
            return null;
        }
        PagerAdapter currentPagerAdapter = pager.getAdapter();
        if (!(currentPagerAdapter instanceof TutorialPagerAdapter)) {
            return null;
        }
        return ((TutorialPagerAdapter) currentPagerAdapter).getFragment(pager, position);
    }

    /**
     * A StepValidator page decides each button separately: Back shows when isValid, Next when
     * isEmpty and Skip when isComplete. Hidden buttons become INVISIBLE, so they keep their layout
     * space. For any other page all three buttons show.
     */
    private void updateButtons(int position) {
        if (pager == null) {
            return;
        }
        Fragment item = getFragmentAt(position);
        if(item instanceof WalkthroughCallbacks.StepValidator) {
            if (backButton != null) {
                backButton.setVisibility(((WalkthroughCallbacks.StepValidator) item).isValid() ? View.VISIBLE : View.INVISIBLE);
            }
            if (nextButton != null) {
                nextButton.setVisibility(((WalkthroughCallbacks.StepValidator) item).isEmpty() ? View.VISIBLE : View.INVISIBLE);
            }
            if (skipButton != null) {
                skipButton.setVisibility(((WalkthroughCallbacks.StepValidator) item).isComplete() ? View.VISIBLE : View.INVISIBLE);
            }
        } else {
            if (backButton != null) {
                backButton.setVisibility(View.VISIBLE);
            }
            if (nextButton != null) {
                nextButton.setVisibility(View.VISIBLE);
            }
            if (skipButton != null) {
                skipButton.setVisibility(View.VISIBLE);
            }
        }
        // Pages implementing CloudStateListener get the current network state on every button
        // update, which happens on page selection and on resume.
        if(item instanceof CloudStateListener) {
            ((CloudStateListener) item).updateCloudState(ActivityUtils.isNetworkConnected(getActivity()));
        }
    }

    /**
     * Needed on resume because onPageSelected fires only when the page changes, so this is the
     * only way button state is refreshed otherwise.
     */
    private void refreshButtons() {
        if (pager == null) {
            return;
        }
        updateButtons(pager.getCurrentItem());
    }

    /**
     * Forwards the options only to the visible page. Other pages kept alive by the offscreen limit
     * do not receive them here.
     */
    @Override
    public void onOptionsChangedWithData(ViewOptions options, ThemeSource themeSource) {
        super.onOptionsChangedWithData(options, themeSource);
        if (pager != null) {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onOptionsChangedWithData(options, themeSource);
            }
        }
    }

    /**
     * チュートリアルの各ページのID定義
     */
    public enum TutorialPage {
        /**
         * Declaration order is page order. The ordinal is the adapter position and the index used
         * by getItem and onPageSelected, and values().length sets the page count.
         */
        INTRODUCTION,
        // [1]: イベント表示場所の設定
        EVENT_LOCATION,
        // [2]: デザイン設定
        DESIGN,
        // [3]: エリア・スポット設定
        SPOT,
        // [4]: 最後にアカウントについて案内
        ACCOUNT,
        // [5]: 完了
        FINISH
    }

    /**
     * ページャーアダプタ
     */
    private class TutorialPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position. A
         * position outside 0 to 5 makes values()[position] throw.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment item = null;
            switch (TutorialPage.values()[position]) {
                case INTRODUCTION:
                    item = WalkthroughIntroductionFragment.newInstance();
                    break;
                case EVENT_LOCATION:
                    item = EventLocationWalkthroughFragment.newInstance();
                    break;
                case DESIGN:
                    item = DesignWalkthroughFragment.newInstance();
                    break;
                case SPOT:
                    item = WalkthroughSpotFragment.buildApiClient();
                    break;
                case ACCOUNT:
                    item = AccountWalkthroughFragment.newInstance();
                    break;
                case FINISH:
                    item = FinishWalkthroughFragment.newInstance();
                    break;
            }
            return item;
        }

        @Override
        public int getCount() {
            return TutorialPage.values().length;
        }

        /**
         * Thin wrapper around instantiateItem, used by getFragmentAt to reach page fragments by
         * position.
         */
        public Fragment getFragment(ViewPager container, int position) {
            return (Fragment) instantiateItem(container, position);
        }
    }

    public interface OnTutorialFinishListener {
        void isShowHint();
    }
}
