/*
 * Immutable triple of corporation, legal entity and department for a single department.
 * newInstanceFor fills it by walking parent links from the department up to the root. It throws an
 * illegal state exception when no legal entity or no corporation lies on that path.
 */
package resto.chain.corporation;

import org.jetbrains.annotations.NotNull;

import resto.db.DataClass;
import resto.db.DefaultNull;
import resto.utils.Exceptions;

@DataClass
public class CorporatedHierarchy {

    @DefaultNull
    private final Corporation corporation;
    @DefaultNull
    private final JurPerson jurPerson;
    @DefaultNull
    private final DepartmentEntity department;

    protected CorporatedHierarchy() {
        // Gives an instance whose three fields are all null.
        this(null, null, null);
    }

    public CorporatedHierarchy(Corporation corporation, JurPerson jurPerson, DepartmentEntity department) {
        this.corporation = corporation;
        this.jurPerson = jurPerson;
        this.department = department;
    }

    public Corporation getCorporation() {
        return corporation;
    }

    public JurPerson getJurPerson() {
        return jurPerson;
    }

    public DepartmentEntity getDepartment() {
        return department;
    }

    /**
     * Получить иерархию от торгового подразделения
     */
    public static CorporatedHierarchy newInstanceFor(@NotNull DepartmentEntity departmentEntity) {
        Corporation corporation = null;
        JurPerson jurPerson = null;

        CorporatedEntity current = departmentEntity;
        while (current != null) {
            // A later match overwrites an earlier one, so if the path holds two legal entities,
            // the one nearer the root is kept.
            if (current instanceof JurPerson) {
                jurPerson = (JurPerson) current;
            } else if (current instanceof Corporation) {
                corporation = (Corporation) current;
            }
            // getParent already returns a CorporatedEntity, so this test is false only for null,
            // and the loop ends at the root.
            current = current.getParent() instanceof CorporatedEntity ? current.getParent() : null;
        }
        // The legal entity is checked first, so when both are missing the error names JurPerson.
        if (jurPerson == null) {
            throw Exceptions.illegalState("JurPerson for department not found: %s", departmentEntity);
        } else if (corporation == null) {
            throw Exceptions.illegalState("Corporation for department not found: %s", departmentEntity);
        }

        return new CorporatedHierarchy(corporation, jurPerson, departmentEntity);
    }
}
