/*
 * Session events sent, with a progress value, to the session manager delegate's status callback.
 */
package com.obrorix.empalink.config;

public enum EmpaSessionEvent {
    SESSION_STARTED,
    SESSION_FINISHED,
    UPLOAD_PROGRESS_UPDATE,
    UPLOAD_ERROR,
    UNAUTHORIZED_USER_ERROR,
}
