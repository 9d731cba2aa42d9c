/*
 * Hierarchy entry for a group; it adds nothing to the base entry.
 */
package resto.back.store.api;

import resto.db.DataClass;

@DataClass
public class ExternalHierarchyGroup extends ExternalHierarchyTreeEntity {
}
