/*
 * Builds a strip of equally weighted buttons from a list of ToolbarItem values, laid out either
 * horizontally or vertically. Each button carries its item, and every tap goes through one shared
 * listener that forwards the toolbar and the item to the registered OnItemClickListener. Buttons
 * can be looked up by item key or by MenuItem2 value. On a theme event the strip's thickness is
 * reset to the toolbar_size dimension when no ThemeDescriptor theme is active. The background
 * color comes from the palette's toolbar color.
 */
package com.quatefen.open.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quatefen.open.define.ToolbarItem;
import com.quatefen.open.widget.JToolbarButton;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;
import com.quatefen.sdk_ui.theme.ThemeDescriptor;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.quatefen.sdk_ui.util.ViewScaler;
import com.quatefen.sdk_ui.widget.JToolbarLayout;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;
import java.util.List;

public class JToolbar extends JToolbarLayout implements EventHandler {

    /**
     * クリックされたボタンを取得可能なOnClickListener
     */
    private OnItemClickListener itemClickListener;
    /**
     * Every button built in setItems shares this one listener. It reads itemClickListener at click
     * time, so a listener set after setItems still receives clicks. Clicks on views that are not
     * JToolbarButton, or on buttons with no item, are dropped.
     */
    private OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(final View view) {
            // The field is copied to a local so that the null check and the call use the same
            // reference.
            final OnItemClickListener clickListener = itemClickListener;
            if(clickListener != null && view instanceof JToolbarButton) {
                ToolbarItem item = ((JToolbarButton)view).getToolbarInfo();
                if(item != null) {
                    clickListener.onItemClick(JToolbar.this, item);
                }
            }
        }
    };

    private void init() {
    }

    public JToolbar(Context context) {
        super(context);
        init();
    }

    public JToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Each call first removes all children, so calling it twice replaces the buttons rather than
     * adding to them. An empty list leaves the strip empty.
     */
    public void setItems(List<ToolbarItem> items) {
        removeAllViews();

        LinearLayout.LayoutParams params = null;
        // The main-axis size is 0 with weight 1, so the buttons split the length equally. For
        // example, four items in a horizontal bar each get a quarter of the width. The cross axis
        // is fixed at toolbar_size, rounded to whole pixels.
        if(getOrientation() == HORIZONTAL) {
            params = new LinearLayout.LayoutParams(0, Math.round(getResources().getDimension(R.dimen.toolbar_size)));
        } else {
            params = new LinearLayout.LayoutParams(Math.round(getResources().getDimension(R.dimen.toolbar_size)), 0);
        }
        params.weight = 1;
        params.gravity = Gravity.CENTER;

        ViewScaler scaler = new ViewScaler();
        for(ToolbarItem item : items) {
            JToolbarButton button = new JToolbarButton(getContext());
            button.setToolbarInfo(item);
            // All buttons share this one LayoutParams instance.
            button.setLayoutParams(params);
            // The 11.5 dip base text size passes through the scaler before it is applied.
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, scaler.scaleDimension(11.5f));
            button.setOnClickListener(buttonClickListener);
            addView(button);
        }
    }

    /**
     * Returns a new list of the buttons in child order and skips any other child views. Changing
     * the list does not change the toolbar.
     */
    public List<JToolbarButton> getToolbarButtons() {
        List<JToolbarButton> buttons = new ArrayList<JToolbarButton>();
        for(int i = 0; i < getChildCount(); i++) {
            final View view = getChildAt(i);
            if (view instanceof JToolbarButton) {
                buttons.add((JToolbarButton)view);
            }
        }
        return buttons;
    }

    /**
     * Returns the first button, in child order, whose item key equals any of the given non-empty
     * keys. A null or empty key array, or no match, gives null. Every button is expected to carry
     * an item, because item.key is read without a check.
     */
    public JToolbarButton findButton(String... keys) {
        if(keys == null || keys.length <= 0) {
            return null;
        }
        for(int i = 0; i < getChildCount(); i++) {
            final View view = getChildAt(i);
            if (view instanceof JToolbarButton) {
                JToolbarButton button = (JToolbarButton)view;
                ToolbarItem item = button.getToolbarInfo();
                for(String key : keys) {
                    if (!TextUtils.isEmpty(key) && key.equals(item.key)) {
                        return button;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Converts each MenuItem2 to its value() string and passes the keys to the string lookup, so
     * the same first-match rule applies. Null or empty input gives null.
     */
    public JToolbarButton findButton(MenuItem2... items) {
        if(items != null && items.length > 0) {
            List<String> keys = new ArrayList<String>();
            for(MenuItem2 item : items) {
                keys.add(item.value());
            }
            return findButton(keys.toArray(new String[keys.size()]));
        }
        return null;
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    protected int resolveColor(ThemeSource theme) {
        // A null theme falls back to getDesign(). getPalette() is called before the toolbar color
        // is read.
        ThemeColors colors = (theme == null ? getDesign() : theme).getPaletteHolder();
        colors.getPalette();
        return colors.getToolbarBackColor();
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        // When no ThemeDescriptor theme is active, the thickness across the strip is reset to
        // toolbar_size: the height when horizontal, the width when vertical. The parent's handling
        // runs afterwards in every case.
        if(!theme.hasTheme() || !(theme.getCurrentTheme() instanceof ThemeDescriptor)) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            if(lp != null) {
                if(getOrientation() == HORIZONTAL) {
                    lp.height = Math.round(getResources().getDimension(R.dimen.toolbar_size));
                } else {
                    lp.width = Math.round(getResources().getDimension(R.dimen.toolbar_size));
                }
                setLayoutParams(lp);
            }
        }
        super.onEventChanged(theme);
    }

    /**
     * Receives the toolbar and the ToolbarItem of the tapped button.
     */
    public interface OnItemClickListener {

        public void onItemClick(JToolbar view, ToolbarItem item);
    }
}
