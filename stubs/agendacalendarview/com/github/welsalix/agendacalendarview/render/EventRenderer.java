// Stand-in for agendacalendarview (com.github.welsalix.agendacalendarview), which no registry
// serves: draws one kind of event. The agenda inflates getEventLayout() and hands it to render().
package com.github.welsalix.agendacalendarview.render;

import android.view.View;

import com.github.welsalix.agendacalendarview.models.CalendarEvent;

public abstract class EventRenderer<T extends CalendarEvent> {
    public abstract void render(View view, T event);

    public abstract int getEventLayout();

    public abstract Class<T> getRenderType();
}
