/*
 * Repairs and filters employee interval entries, which link to a main department and a salary
 * department. On chain import, a missing main department is taken from the source node's RMS
 * department and the salary department is restored before the base processing. Department
 * filtering treats either link as a match: the database criterion ORs two IN clauses, and
 * clipDepartments replicates the entry as deleted only when neither link belongs to the target.
 */
package resto.replication.processor;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoProperties;
import resto.back.employees.EmployeeHelper;
import resto.back.employees.EmployeeIntervalEntry;
import resto.chain.corporation.DepartmentEntity;
import resto.core.RestoServiceLocator;
import resto.db.Guid;
import resto.db.hibernate.HibernateUtil;
import resto.db.hibernate.PropertyValuesAllowedRaw;
import resto.db.hibernate.RestrictionUtils;
import resto.replication.ReplicationContext;
import resto.utils.log4j.RestoLogger;

public class EmployeeIntervalEntryDepartmentsProcessor extends AbstractDepartmentableFilter<EmployeeIntervalEntry> {

    private static final RestoLogger LOG = RestoLogger.getLogger();

    private static final PropertyValuesAllowedRaw<DepartmentEntity> EIE_DEPARTMENT_MAIN =
            PropertyValuesAllowedRaw.ofOptionalProperty(EmployeeIntervalEntry.DEPARTMENT);

    private static final PropertyValuesAllowedRaw<DepartmentEntity> EIE_DEPARTMENT_SALARY =
            PropertyValuesAllowedRaw.ofOptionalProperty(EmployeeIntervalEntry.SALARY_DEPARTMENT);

    public EmployeeIntervalEntryDepartmentsProcessor() {
        super(EmployeeIntervalEntry.class);
    }

    public EntityReplicationAction processReplicatable(@NotNull EmployeeIntervalEntry entry, ReplicationContext replicationContext) {
        if (isImportingOnChain(replicationContext)) {
            // Restore a missing department from the source's RMS department
            DepartmentEntity rmsDepartment = replicationContext.getSourceTargetPair().getSource().getRmsDepartment();
            // Only a missing main department is filled, while the salary department is restored
            // either way.
            if (entry.getDepartmentNullable() == null) {
                entry.setDepartment(rmsDepartment);
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Restoring department for entry %s: %s", entry, rmsDepartment));
                }
            }

            EmployeeHelper.restoreSalaryDepartment(entry);
        }
        // The base processing receives the entry with its departments already filled.
        return super.processReplicatable(entry, replicationContext);
    }

    @Nullable
    @Override
    public Criterion getDepartmentsCriterion(@NotNull Class replicatedClass, @NotNull Collection departments) {
        // Returning null applies no database-side department criterion when the property disables
        // it.
        if (!RestoServiceLocator.get(RestoProperties.class).isDbDepartmentCriterionEnabled()) {
            return null;
        }

        // An empty department set yields a constant false criterion, matching no entry.
        if (departments.isEmpty()) {
            return RestrictionUtils.FALSE_CRITERION;
        }

        // Ten parameters stay in reserve below the configured limit, and each department counts
        // twice. Example: a limit of 2100 gives 2090, so 1045 departments are filtered by IN
        // clauses and 1046 fall back to TRUE_CRITERION, which matches every entry.
        int maxParamsCount = RestoServiceLocator.get(RestoProperties.class).getSqlServerMaxQueryParamsCount() - 10;
        // Departments are used in two IN clauses; skip filtering if the query parameter limit would be exceeded
        if (departments.size() * 2 > maxParamsCount) {
            return RestrictionUtils.TRUE_CRITERION;
        }

        List<Criterion> criterions = Lists.newArrayList();
        criterions.add(EIE_DEPARTMENT_MAIN.isIn(departments));
        criterions.add(EIE_DEPARTMENT_SALARY.isIn(departments));

        return HibernateUtil.or(criterions);
    }

    @Nullable
    @Override
    public Collection<? extends DepartmentEntity> getDepartments(EmployeeIntervalEntry eie) {
        return Arrays.asList(eie.getDepartment(), eie.getSalaryDepartment());
    }

    @NotNull
    @Override
    public EntityReplicationAction clipDepartments(@NotNull EmployeeIntervalEntry eie, Collection<Guid> targetDepartmentIds) {
        return !targetDepartmentIds.contains(eie.getDepartment().getId()) &&
                !targetDepartmentIds.contains(eie.getSalaryDepartment().getId()) ?
                EntityReplicationAction.REPLICATE_AS_DELETED : EntityReplicationAction.REPLICATE;
    }
}
