package com.quatefen.sdk_common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats dates with a template: a {@link SimpleDateFormat} pattern; an empty or null template
 * gives the full form "yyyy-MM-dd HH:mm:ss.SSS Z".
 */
public class TemplateFormatter {

    public static final String DEFAULT_TEMPLATE = "yyyy-MM-dd HH:mm:ss.SSS Z";

    private final SimpleDateFormat format;

    public TemplateFormatter(String template, Locale locale) {
        this.format = new SimpleDateFormat(template == null || template.isEmpty() ? DEFAULT_TEMPLATE : template,
                locale == null ? Locale.getDefault() : locale);
    }

    public String format(Date date) {
        return format.format(date);
    }
}
