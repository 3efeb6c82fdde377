package com.zalvevel.kit;

/**
 * A transport form (questionnaire kind 120): the event form's screen, which has the transport form's
 * branches itself; a changed answer is marked in CyKitMonitor.anyChanges, as on the event form.
 */
public class CyKitTransportForm extends CyKitEventForm {
}
