/*
 * Provider type that DbDocumentsDao looks up for department filtering; it adds no members.
 */
package resto.back.documents;

public interface DocumentDepartmentsCriterionProvider<T> extends WithDepartmentCriterion<T> {
}
