package com.obrorix.empalink.delegate;

import com.obrorix.empalink.config.EmpaSessionEvent;

/**
 * The <b>EmpaSessionManagerDelegate</b>  is the interface to use to create a delegate in your application for receiving notifications related
 * to a session.
 *
 */
public interface EmpaSessionManagerDelegate {
    /**
     * Notifies on session status updates.
     *
     * @param event    Type of event.
     * @param progress Progress of the update, relevant for EmpaSessionEvent.UPLOAD_PROGRESS_UPDATE.
     */
    void didUpdateSessionStatus(EmpaSessionEvent event, float progress);
}
