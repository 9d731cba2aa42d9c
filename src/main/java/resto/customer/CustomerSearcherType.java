/*
 * Selects how CustomerSearcher maps incoming ids and which match rules apply.
 */
package resto.customer;

public enum CustomerSearcherType {
	CUSTOMERS_IMPORT,
	ORDER_REQUEST,
	CSV_IMPORT,
	CUSTOMERS_COUNTERAGENT
}
