/*
 * Event published under the html profile SELECTED topic. It carries the data source name and the
 * id of the profile that was chosen.
 */
package com.jalrivio.ruskin.common.events.html;

import com.jalrivio.ruskin.common.events.EventObject;
import com.jalrivio.ruskin.common.events.Topic;

@Topic(topic = "com/jalrivio/ruskin/events/html/profile/SELECTED")
public final class HtmlFeedbackProfileSelectedEvent extends EventObject {
    /**
     * Lets listeners ignore selections that belong to other data sources.
     */
    private final String datasource;

    private final int profileId;

    public HtmlFeedbackProfileSelectedEvent(final Object source,
            final String datasource, final int profileId) {
        super(source);
        this.datasource = datasource;
        this.profileId = profileId;
    }

    public String getDatasource() {
        return datasource;
    }

    public int getProfileId() {
        return profileId;
    }
}
