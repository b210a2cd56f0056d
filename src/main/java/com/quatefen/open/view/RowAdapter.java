package com.quatefen.open.view;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * 行がタップ可能か、また行のタイプを返却可能なアダプター
 */
public interface RowAdapter extends StickyListHeadersAdapter {
    /**
     * 行がタップ可能かを返す
     *
     * @param position
     * @return タップ可能な場合はtrue
     */
    public boolean isRowEnabled(int position);

    /**
     * 行のタイプを返す
     *
     * @param position
     * @return 行のタイプ
     */
    public RowType getRowType(int position);

    /**
     * SectionAdapter reports CAPTION for rows whose adapter is not a RowAdapter.
     */
    public enum RowType {
        /** キャプション表示 */
        CAPTION,
        /** キャプション＋備考表示 */
        CAPTION_AND_NOTE,
        /** キャプション＋選択表示 */
        CAPTION_AND_OPTION,
        /** キャプション＋スイッチ表示 */
        SWITCHER,
        /** カスタム表示 */
        CUSTOM
    }
}
