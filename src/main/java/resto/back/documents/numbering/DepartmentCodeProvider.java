/*
 * Supplies the department ID used as a number element, choosing the department by server mode: on
 * a chain server it comes from the document itself, and otherwise from the server instance's RMS
 * department. Its change check compares the department collections of two versions of a document
 * so the number builder can decide whether to renumber.
 */
package resto.back.documents.numbering;

import com.google.common.collect.Iterables;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.back.documents.AbstractDocument;
import resto.back.documents.DocumentType;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.replication.ServerInstance;
import resto.replication.dao.ReplicationDao;

class DepartmentCodeProvider implements NumberElementValueProvider {

    @Override
    @NotNull
    public String getValue(@NotNull DocumentType documentType, @Nullable AbstractDocument<?> document) {
        final ReplicationDao dao = RestoServiceLocator.get(ReplicationDao.class);
        final ServerInstance serverInstance = dao.getServerInstance();
        DepartmentEntity department = null;
        // In chain mode, having no document, or a document with no departments, a null collection
        // or several departments, leaves the department null, so the element becomes an empty
        // string.
        if (ServerInstance.isChain()) {
            if (document != null) {
                final Collection<DepartmentEntity> departments = document.getDepartments();
                if (departments != null) {
                    if (departments.size() == 1) {
                        department = Iterables.getOnlyElement(departments);
                    }
                }
            }
        } else {
            department = serverInstance.getRmsDepartment();
        }
        final String value = (department != null && department.getDepartmentId() != null) ? department.getDepartmentId() : ""; //$NON-NLS-1$
        assert value != null;
        return value;
    }

    @Override
    public boolean isValueChanged(@Nullable AbstractDocument<?> prevDoc, @NotNull AbstractDocument<?> currentDoc) {
        // Departments are compared element by element in iteration order, with null treated as
        // empty, and a missing previous document always counts as a change.
        return prevDoc == null ||
               !Iterables.elementsEqual(
                       prevDoc.getDepartments() != null ? prevDoc.getDepartments() : Collections.<DepartmentEntity>emptySet(),
                       currentDoc.getDepartments() != null ? currentDoc.getDepartments() : Collections.<DepartmentEntity>emptySet()
               );
    }
}
