/*
 * Single-method interface, so a lambda can implement it, that builds a Hibernate Criterion for
 * selecting accounting transactions from the account, counteragent and product aliases and the
 * query type.
 */
package resto.back.accounting;

import org.hibernate.criterion.Criterion;

import resto.back.accounting.dao.AccountingTransactionQueryType;
import resto.back.store.Product;
import resto.db.hibernate.PropertyInCriteriaEntity;
import resto.front.User;

/**
 * Условие отбора учётных транзакций.
 */
@FunctionalInterface
public interface AccountingTransactionSpecification {
    public Criterion getCriterion(PropertyInCriteriaEntity<Account> accountAlias,
                                     PropertyInCriteriaEntity<User> counteragentAlias,
                                     PropertyInCriteriaEntity<Product> productAlias, AccountingTransactionQueryType queryType);
}
