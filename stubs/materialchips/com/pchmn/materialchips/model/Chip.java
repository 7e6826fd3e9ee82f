// Stand-in for materialchips (com.pchmn.materialchips), which no registry serves: a plain chip.
package com.pchmn.materialchips.model;

import android.graphics.drawable.Drawable;
import android.net.Uri;

public class Chip implements ChipInterface {
    private final Drawable m_avatarDrawable;
    private final String m_label;
    private final String m_info;

    public Chip(String label, String info) {
        this(null, label, info);
    }

    public Chip(Drawable avatarDrawable, String label, String info) {
        m_avatarDrawable = avatarDrawable;
        m_label = label;
        m_info = info;
    }

    @Override
    public Object getId() {
        // Always null in this stub, unlike the library's Chip, whose constructors can take an id
        // that getId returns.
        return null;
    }

    @Override
    public Uri getAvatarUri() {
        return null;
    }

    @Override
    public Drawable getAvatarDrawable() {
        return m_avatarDrawable;
    }

    /** Drawn behind the avatar; none by default. */
    public Drawable getAvatarBackgroundDrawable() {
        return null;
    }

    @Override
    public String getLabel() {
        return m_label;
    }

    @Override
    public String getInfo() {
        return m_info;
    }
}
