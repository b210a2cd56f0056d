package com.quatefen.open;

import android.content.Context;

import com.quatefen.sdk_common.pair.StringIntegerPair;
import com.quatefen.sdk_common.pair.StringLongPair;
import com.quatefen.sdk_ui.EventGroup;

import java.util.Map;
import java.util.Set;

/**
 * What the event adapters read from their {@link EventManager}.
 */
public interface IEventManager {
    Map<StringLongPair, Set<StringIntegerPair>> getEventMap(Context context);

    EventGroup getPluginSet();
}
