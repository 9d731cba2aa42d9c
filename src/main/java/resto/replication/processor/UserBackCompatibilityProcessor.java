/*
 * Keeps a user's string property map and its typed fields in step for older replication peers.
 * Export copies fields into properties under fixed keys, removing a key when its field is null;
 * import reads every key back into its field. Several keys differ from the field names: patronymic
 * holds the middle name, alt_phone the cell phone, INN the taxpayer id and document_number the
 * hire document number. Gender is stored as "M" or "F" and left out when not specified. The
 * direction is chosen once per instance and every entity is replicated.
 */
package resto.replication.processor;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

import resto.front.Gender;
import resto.front.User;
import resto.replication.ReplicationContext;

/**
 * Переносит данные пользователя между полями сущности и properties для обратной совместимости.
 */
public class UserBackCompatibilityProcessor extends AbstractDataProcessor<User> {

  /**
   * Both directions read these keys, so renaming one changes what export writes and what import
   * reads.
   */
  private static final String FIRST_NAME = "first_name";
  private static final String LAST_NAME = "last_name";
  private static final String PATRONYMIC = "patronymic";
  private static final String ADDRESS = "address";
  private static final String PHONE = "phone";
  private static final String ALT_PHONE = "alt_phone";
  private static final String GENDER = "gender";
  private static final String NOTE = "note";
  private static final String COMPANY = "company";
  private static final String INN = "INN";
  private static final String DOCUMENT_NUMBER = "document_number";

  /**
   * Chosen at construction; one instance never converts in both directions.
   */
  private final boolean forExport;

  /**
   * 
   * @param forExport конвертация из "fields" в "properties" (true) или наоборот (false)
   */
  public UserBackCompatibilityProcessor(boolean forExport) {
    super(User.class);
    this.forExport = forExport;
  }

  @Override
  @NotNull
  public EntityReplicationAction processReplicatable(@NotNull User entity, ReplicationContext replicationContext) {
    if (entity == null)
      throw new IllegalArgumentException("modifiedUser");

    if(forExport) {
      fillProperties(entity);
    } else {
      fillFromProperties(entity);
    }

    // Returns REPLICATE without consulting the base processor, so this processor never excludes a
    // user.
    return EntityReplicationAction.REPLICATE;
  }

  /**
   * Заполняет properties, в соответствии с данными из полей сущности
   */
  public static void fillProperties(User user) {
    putPropertyOrRemoveIfNull(FIRST_NAME, user.getFirstName(), user);
    putPropertyOrRemoveIfNull(LAST_NAME, user.getLastName(), user);
    putPropertyOrRemoveIfNull(PATRONYMIC, user.getMiddleName(), user);
    putPropertyOrRemoveIfNull(ADDRESS, user.getAddress(), user);
    putPropertyOrRemoveIfNull(PHONE, user.getPhone(), user);
    putPropertyOrRemoveIfNull(ALT_PHONE, user.getCellPhone(), user);
    putPropertyOrRemoveIfNull(NOTE, user.getNote(), user);
    putPropertyOrRemoveIfNull(COMPANY, user.getCompany(), user);
    putPropertyOrRemoveIfNull(INN, user.getTaxpayerIdNumber(), user);
    putPropertyOrRemoveIfNull(DOCUMENT_NUMBER, user.getHireDocumentNumber(), user);

    // The gender must not be null, since a switch on a null enum throws NullPointerException;
    // NOT_SPECIFIED removes the key so import later reads it back as NOT_SPECIFIED.
    switch (user.getGender()) {
      case NOT_SPECIFIED:
        user.getProperties().remove(GENDER);
        break;
      case MALE:
        user.getProperties().put(GENDER, "M");
        break;
      case FEMALE:
        user.getProperties().put(GENDER, "F");
        break;
    }
  }

  /**
   * Removing on null keeps a stale value from surviving once the field has been cleared.
   */
  private static void putPropertyOrRemoveIfNull(@NotNull String key, String value, User user) {
    if (key == null)
      throw new IllegalArgumentException("key");

    if (value == null) {
      user.getProperties().remove(key);
    } else {
      user.getProperties().put(key, value);
    }
  }

  /**
   * Заполняет поля сущности в соответствии с данными из properties
   */
  public static void fillFromProperties(User user) {
    // An absent key sets its field to null, so import overwrites any existing field value.
    Map<String, String> properties = user.getProperties();
    // Проинициализировать новый user данными из старых полей
    user.setFirstName(properties.get(FIRST_NAME));
    user.setLastName(properties.get(LAST_NAME));
    user.setMiddleName(properties.get(PATRONYMIC));
    user.setAddress(properties.get(ADDRESS));
    user.setPhone(properties.get(PHONE));
    user.setCellPhone(properties.get(ALT_PHONE));
    user.setNote(properties.get(NOTE));
    user.setCompany(properties.get(COMPANY));
    user.setTaxpayerIdNumber(properties.get(INN));
    user.setHireDocumentNumber(properties.get(DOCUMENT_NUMBER));

    String genderStr = properties.get(GENDER);
    // Matching is exact and case-sensitive; "m", an empty string or a missing key all give
    // NOT_SPECIFIED.
    user.setGender("M".equals(genderStr) ? Gender.MALE : "F".equals(genderStr) ? Gender.FEMALE : Gender.NOT_SPECIFIED);
  }
}
