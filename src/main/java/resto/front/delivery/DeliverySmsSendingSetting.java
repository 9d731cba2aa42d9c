/*
 * Holds one event's notification choice, a send flag and a template, both fixed at construction;
 * the protected no-argument constructor leaves sending off and the template null.
 */
package resto.front.delivery;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClassEntityField;

@DataClassEntityField
public class DeliverySmsSendingSetting {
    public DeliverySmsSendingSetting(final boolean sendSms, @NotNull String template) {
        this.sendSms = sendSms;
        this.template = template;
    }

    protected DeliverySmsSendingSetting() {
        this.sendSms = false;
        this.template = null;
    }

    private final boolean sendSms;

    @NotNull
    private final String template;
}
