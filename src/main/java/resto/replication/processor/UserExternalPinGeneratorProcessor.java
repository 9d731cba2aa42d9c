package resto.replication.processor;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import resto.db.EntityManager;
import resto.front.User;
import resto.replication.ReplicationContext;
import resto.web.UsersService;

/**
 * Процессор, который устанавливает значение поля externalPin пользователям, у которых оно пусто
 */
public class UserExternalPinGeneratorProcessor extends AbstractDataProcessor<User> {

  private final EntityManager entityManager;

  public UserExternalPinGeneratorProcessor(EntityManager entityManager) {
    super(User.class);
    this.entityManager = entityManager;
  }

  @Override
  protected EntityReplicationAction processReplicatable(@NotNull User entity, ReplicationContext replicationContext) {
    if (entity == null)
      throw new IllegalArgumentException("entity == null");

    // Runs on import only. A user that comes with a blank externalPin gets a newly generated pin if
    // it is new locally or its stored externalPin is blank; otherwise the incoming value is left unchanged.
    if (isImporting(replicationContext)) {
      final User originalEntity = entityManager.get(User.class, entity.getId());
      if (StringUtils.isBlank(entity.getExternalPin()) && (originalEntity == null || StringUtils.isBlank(originalEntity.getExternalPin()))) {
        // установка externalPin для пользователя при необходимости
        entity.setExternalPin(UsersService.generateExternalPin());
      }
    }

    return super.processReplicatable(entity, replicationContext);
  }
}
