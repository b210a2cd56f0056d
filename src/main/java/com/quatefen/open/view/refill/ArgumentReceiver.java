package com.quatefen.open.view.refill;

/**
 * 可変長引数を受け取るレシーバ。
 */
public interface ArgumentReceiver {
    /**
     * 引数を受け取る。
     * @param args 引数
     */
    public void receive(Object ... args);
}
