/*
 * Decides whether more syncing is allowed, and supplies the text that explains a refusal.
 */
package cyledex.net.synctuneswirelessnew.service.subscription;

public interface ISubscriptionAllowance {
    boolean canSyncMore();

    String reason();
}
