/*
 * The outgoing kind of scheduled payment. All fields and behaviour come from
 * AbstractScheduledPayment; this class only fixes the concrete Hibernate entity type, field access
 * and a time-table loader for the root cache.
 */
package resto.back.payments.schedule;

import java.util.Date;

import javax.persistence.Entity;

import org.hibernate.annotations.AccessType;
import org.jetbrains.annotations.NotNull;

import resto.back.timetable.TimeTable;
import resto.chain.corporation.DepartmentEntity;
import resto.db.ConstructorWithoutArgs;
import resto.db.DataClass;
import resto.db.Guid;
import resto.db.RootCachedEntity;

/**
 * Плановый исходящий платёж, созданный по заявке на плановый платёж.
 */
@DataClass
@Entity
@AccessType("field")
@RootCachedEntity(loader = TimeTable.KeyedTimeTableItemLoader.class)
public class ScheduledPayment extends AbstractScheduledPayment {

    /**
     * Protected no-argument constructor, kept alongside the full constructor and marked with the
     * project's no-argument annotation.
     */
    @ConstructorWithoutArgs
    protected ScheduledPayment() {
    }

    /**
     * Passes the id, number, due date, department and originating request straight to the base
     * class. This class adds no state of its own.
     */
    public ScheduledPayment(Guid id,
                             @NotNull String number,
                             @NotNull Date dueDate,
                             @NotNull DepartmentEntity department,
                             @NotNull AbstractScheduledPaymentRequest paymentRequest) {
        super(id, number, dueDate, department, paymentRequest);
    }
}
