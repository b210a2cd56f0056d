/*
 * Holds one tag of a geo area: an id with its name.
 */
package jp.evvetro.android.obfuscated.model;

import java.io.Serializable;

public class GeoAreaTagData implements Serializable {
    private static final long serialVersionUID = 1L;

    public int tagId;
    public String tagName;
}
