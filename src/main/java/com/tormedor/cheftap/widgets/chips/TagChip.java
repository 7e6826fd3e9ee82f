/*
 * Wraps a Tag as a chip with an optional icon. The id and label come from the tag and the info is
 * always null. Ordering uses the tag's own compareTo, so a sorted list of chips follows tag order.
 */
package com.tormedor.cheftap.widgets.chips;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.tormedor.cheftap.models.Tag;
import com.pchmn.materialchips.model.Chip;

public class TagChip extends Chip implements Comparable<TagChip> {

    private final Tag m_tag;



    public TagChip(Tag tag) {
        super("", "");
        m_tag = tag;
    }

    public TagChip(Tag tag, Drawable icon) {
        // Only this constructor hands the icon to the superclass, and getAvatarDrawable returns
        // that icon unchanged.
        super(icon, "", "");
        m_tag = tag;
    }



    public Tag getTag()
    {
        return m_tag;
    }



    @Override
    public Object getId() {
        return m_tag.getId();
    }

    @Override
    public Uri getAvatarUri() {
        return super.getAvatarUri();
    }

    @Override
    public Drawable getAvatarDrawable() {
        return super.getAvatarDrawable();
    }

    @Override
    public String getLabel() {
        return m_tag.getTagText();
    }

    @Override
    public String getInfo() {
        return null;
    }

    /**
     * Chips sort as their tags do.
     */
    @Override
    public int compareTo(TagChip another) {
        return m_tag.compareTo(another.m_tag);
    }

}
