/*
 * On import to chain, fills a missing bank city on an incoming user from the locally stored user
 * with the same id, then hands the user on to the base processor's handling.
 */
package resto.replication.processor;

import org.jetbrains.annotations.NotNull;

import resto.core.RestoServiceLocator;
import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;

public class UserBankCityUpdateProcessor extends AbstractDataProcessor<User> {

  /**
   * Returned by getChangeId as this processor's identifier.
   */
  public static final String CHANGESET_ID = "UserBankCityUpdateProcessor";

  public UserBankCityUpdateProcessor() {
    super(User.class);
  }

  @Override
  protected EntityReplicationAction processReplicatable(@NotNull User inputUser, ReplicationContext replicationContext) {
    if (inputUser == null)
      throw new IllegalArgumentException("inputUser == null");

    if (isImportingOnChain(replicationContext)) {
      EntityManager em = RestoServiceLocator.get(EntityManager.class);
      User nativeUser = em.get(User.class, inputUser.getId());
      // An incoming non-null bank city is kept, and a user with no local copy is left as it came.
      if (nativeUser != null && inputUser.getBankCity() == null) {
        inputUser.setBankCity(nativeUser.getBankCity());
      }
    }

    return super.processReplicatable(inputUser, replicationContext);
  }

  public String getChangeId() {
    return CHANGESET_ID;
  }
}
