/*
 * A cached Hibernate entity that holds the running autoincrement counter for one year, document
 * type and department; the department may be null. The unique index enforces that triple. On
 * Postgres, COALESCE maps a null department to a fixed value, so two states without a department
 * still collide. Numbers are produced by a DocumentNumberBuilder created for each call around this
 * state. Every counter change goes through setCurrentAutoIncrementValue, whose update() also
 * stamps modified. The nested Loader deletes other rows with the same key before merging, so only
 * one state per key survives.
 */
package resto.back.documents.numbering;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;
import org.hibernate.classic.Session;
import org.jetbrains.annotations.NotNull;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.chain.corporation.DepartmentEntity;
import resto.chain.corporation.DepartmentableEntity;
import resto.db.CachedEntity;
import resto.db.DefaultNull;
import resto.db.DefaultNumber;
import resto.db.Guid;
import resto.db.RootCachedEntity;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.HibernateSession;
import resto.db.hibernate.Property;
import resto.db.hibernate.TypedCriteria;
import resto.db.loaders.CachingHibernateEntityLoader;
import resto.utils.DateUtils;
import resto.utils.log4j.RestoLogger;

@Entity
@AccessType("field")
@RootCachedEntity(
        loader = DocumentNumberingState.Loader.class
)
@TableIndexes(

        @TableIndex(
                name = "DocumentNumberingState_key",
                columnNames = {"year", "documentType", "department"},
                unique = true,
                postgresColumnNames = {"\"year\"", "documentType", "COALESCE(department, '00000000-0000-0000-0000-000000000000')"}
        )
)
public class DocumentNumberingState extends CachedEntity implements DepartmentableEntity {
  private static final RestoLogger LOG = RestoLogger.getLogger();
  // These property constants are the fields the Loader uses to build its criteria query for
  // conflicting rows.
  public static final Property<DocumentType> DOCUMENT_TYPE = new Property<>("documentType");
  public static final Property<DepartmentEntity> DEPARTMENT = new Property<>("department");
  // The raw ComparableProperty constructor is the reason for the unchecked suppression.
  @SuppressWarnings("unchecked")
  public static final ComparableProperty<Integer> YEAR = new ComparableProperty("year");

  @Type(type = "resto.back.documents.DocumentTypeMapping")
  @Column(nullable = false, length = 32)
  private DocumentType documentType;

  // Holds the next value not yet taken. updateAutoIncrementValue moves it to one past any higher
  // number it finds in a document, and reset() returns it to 1.
  @DefaultNumber(1)
  private int currentAutoIncrementValue = 1;

  @DefaultNull
  private Date modified = new Date();

  // A null department is a state not tied to any department.
  @Column(nullable = true)
  @Type(type = "resto.db.hibernate.type.ReferenceEntityType")
  protected DepartmentEntity department;

  private int year;

  // Sets the year to the current year but assigns no id.
  protected DocumentNumberingState() {
    this.year = DateUtils.currentYear();
  }

  // The year defaults to the current calendar year.
  public DocumentNumberingState(DocumentType documentType, DepartmentEntity department) {
    this(documentType, department, DateUtils.currentYear());
  }

  protected DocumentNumberingState(DocumentType documentType, DepartmentEntity departmentEntity, int year) {
    super(Guid.next());
    this.documentType = documentType;
    this.department = departmentEntity;
    this.year = year;
  }

  public int getItemsCount() {
    return 0;
  }

  public int getCurrentAutoIncrementValue() {
    return currentAutoIncrementValue;
  }

  // Does nothing when the value is unchanged, which avoids a needless update() and a new modified
  // timestamp.
  void setCurrentAutoIncrementValue(int currentAutoIncrementValue) {
    if(this.currentAutoIncrementValue != currentAutoIncrementValue) {
      updating();
      this.currentAutoIncrementValue = currentAutoIncrementValue;
      update();
    }
  }

  @NotNull
  public String getNew(AbstractDocument<?> document) {
    return createBuilder().buildNumber(document);
  }

  @NotNull
  public List<String> getNextNumbers(int count) {
    List<String> numbers = new ArrayList<>();
    final DocumentNumberBuilder numberBuilder = createBuilder();
    for (int i = 0; i < count; i++) {
      numbers.add(numberBuilder.buildNumber());
    }

    return numbers;
  }

  @NotNull
  DocumentNumberBuilder createBuilder() {
    return new DocumentNumberBuilder(this);
  }

  /**
   * Метод позволяет удостовериться в корректности документов, вручную созданных или импортированных, и имеющих конкретные ДоРМ
   * Если некий документ имеет ДоРМ, которые не соотв. текущему AutoIncrement, то его следует увеличить
   * @param document  Документ, от которого отталкиваемся
   */
  protected void updateAutoIncrementValue(@NotNull AbstractDocument<?> document) {
    // Reads the counter part out of an existing number. For example, with the counter at 5, a
    // document carrying 7 moves it to 8, while a document carrying 3 leaves it at 5. Equal values
    // also advance, so 5 becomes 6.
    int orderNumber = createBuilder().extractAutoIncrementFrom(document);
    if(orderNumber >= getCurrentAutoIncrementValue()) {
      setCurrentAutoIncrementValue(orderNumber + 1);
    }
  }

  void incrementValue() {
    // Goes through the setter, so the change is marked and persisted.
    setCurrentAutoIncrementValue(getCurrentAutoIncrementValue() + 1);
  }

  public DocumentType getDocumentType() {
    return documentType;
  }

  public void setDocumentType(DocumentType documentType) {
    this.documentType = documentType;
  }

  public void reset() {
    setCurrentAutoIncrementValue(1);
  }

  public Date getModified() {
    // The Date is copied both on reading and on writing, so callers cannot change the stored
    // timestamp through a shared reference.
    return DateUtils.copyDate(modified);
  }

  public void setModified(Date modified) {
    this.modified = DateUtils.copyDate(modified);
  }

  @Override
  public void update() {
    // Refreshes modified before persisting, so every persisted change carries the time it was
    // made.
    modified = new Date();
    super.update();
  }

  @Override
  public void setDepartment(@NotNull DepartmentEntity department) {
    this.department = department;
  }

  @Override
  public DepartmentEntity getDepartment() {
    return department;
  }

  public int getYear() {
    return year;
  }

  public void setYear(int year) {
    this.year = year;
  }

  @Override
  public String toStringOverride() {
    return String.format("%s {%s, %d, %d}", super.toStringOverride(), documentType, year, getCurrentAutoIncrementValue());
  }
  // Replaces the normal merge: rows that share this state's year, department and type but have
  // another id are removed first.
  static class Loader extends CachingHibernateEntityLoader<DocumentNumberingState> {

    @Override
    public <S extends DocumentNumberingState> S updateOrMerge(@NotNull S entity) {

      Session session = HibernateSession.get();

      // удаляем другие состояния с тем же годом, подразделением и типом документа
      Collection<DocumentNumberingState> stateList = Lists.newArrayList(
          TypedCriteria.forClass(DocumentNumberingState.class)
              .add(resto.db.Entity.ID.isNotEqualTo(entity.getId()))
              .add(DEPARTMENT.isEqualTo(entity.getDepartment()))
              .add(DOCUMENT_TYPE.isEqualTo(entity.getDocumentType()))
              .add(YEAR.isEqualTo(entity.getYear()))
              .list());

      // Each conflicting row is logged, deleted and flushed right away. This keeps the unique
      // index from rejecting the merge that follows.
      for (DocumentNumberingState s : stateList) {
        LOG.warn.format("Deleting conflicting state: %s", s);

        session.delete(s);
        session.flush();
      }

      // Only after the conflicting rows are gone is the given state merged by the base loader.
      return super.updateOrMerge(entity);
    }
  }
}
