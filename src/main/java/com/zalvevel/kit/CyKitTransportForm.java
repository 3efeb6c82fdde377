package com.zalvevel.kit;

/**
 * A transport form (questionnaire kind 120): the event form's screen, which has the transport form's
 * branches itself; hasChanges marks an answer changed on it, as syncPending does for the event form.
 */
public class CyKitTransportForm extends CyKitEventForm {
    public static boolean hasChanges = false;
}
