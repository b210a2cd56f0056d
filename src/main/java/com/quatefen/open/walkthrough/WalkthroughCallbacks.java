/*
 * Declares the callback contracts for walkthrough navigation: a direction enum, a listener that
 * receives a direction, a checker that reports whether the current step may proceed, skip or is
 * ready, notifications for back, next and skip, and a validator for optional input.
 */
package com.quatefen.open.walkthrough;

/**
 * ウォークスルーのコールバック
 */
public interface WalkthroughCallbacks {

    /**
     * Values passed to OnNavigateListener.onNavigate to say which navigation control was used.
     */
    enum NavigationDirection {
        BACK,
        NEXT,
        SKIP,
    }

    /**
     * ウォークスルーナビゲーションからのイベント受信
     */
    interface OnNavigateListener {
        void onNavigate(NavigationDirection direction);
    }

    /**
     * ウォークスルーナビゲーションの制御
     */
    interface StepStateChecker {
        /** ナビゲーション：次の項目へ進めるか？ */
        boolean canProceed();
        /** ナビゲーション：次の項目をスキップできるか？ */
        boolean canSkip();
        /** 次の項目へ進める状態か？ */
        boolean isReady();
    }

    /**
     * ナビゲーションの通知
     */
    interface WalkthroughStepListener {
        /** 前ページへ戻った通知 */
        void onBack();
        /** 次項目へ進んだ通知 */
        void onNext();
        /** 次項目をスキップした通知 */
        void onSkip();
    }

    /**
     * 項目の検証処理
     */
    interface StepValidator {
        /** 任意項目で未入力かどうか */
        boolean isEmpty();
        /** 任意項目で未入力でなかった場合に、有効な値が入力されているかどうか */
        boolean isValid();
        /** 完了可能かどうか */
        boolean isComplete();
    }
}
