package com.quatefen.open.view.refill;

/**
 * 可変長引数を処理するハンドラ。
 */
public interface ArgumentHandler {
    /**
     * 引数を処理する。
     * @param args 引数
     */
    public void handle(Object ... args);
}
