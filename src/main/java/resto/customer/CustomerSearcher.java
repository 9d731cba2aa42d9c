/*
 * Finds at most one existing customer for incoming customer data, with the match rules chosen by
 * CustomerSearcherType. A UUID lookup through trySearchCustomerById runs first. If it misses, the
 * CustomerDao supplies candidates: by phone numbers, or by organization codes for counteragent
 * searches. Phone candidates are then narrowed by comparing upper-cased name tokens. When several
 * remain, the static comparator picks one, and the DTO overloads only unpack a CustomerDto into
 * the full-argument method.
 */
package resto.customer;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import resto.RestoException;
import resto.db.Entity;
import resto.db.Guid;
import resto.front.customer.Customer;
import resto.front.customer.dao.CustomerDao;

public class CustomerSearcher {
	@NotNull
	private final CustomerDao customerDao;

	/**
	 * Picks among several matches: newest dateCreated first, customers with no date last, equal
	 * dates by ascending id, so the result does not depend on DAO order.
	 */
	@NotNull
	private final static Comparator<Customer> CUSTOMERS_BY_DATE_CREATED_AND_ID_COMPARATOR = createCustomerByDateCreatedAndIdComparator();

	public CustomerSearcher(@NotNull CustomerDao customerDao) {
		this.customerDao = customerDao;
	}

	@NotNull
	private static Comparator<Customer> createCustomerByDateCreatedAndIdComparator() {
		// reversed() inside nullsLast puts a later date before an earlier one while a null date
		// still sorts after both.
		Comparator<Date> dateComparator = Comparator.nullsLast(Comparator.<Date>naturalOrder().reversed());
		return Comparator.comparing(Customer::getDateCreated, dateComparator)
				.thenComparing(Comparator.comparing(Entity::getId));
	}

	@Nullable
	public Customer searchCustomer(
        @Nullable UUID externalId,
        @Nullable UUID internalId,
        @Nullable String name,
        @Nullable String surname,
        @Nullable String phone,
        @Nullable Collection<String> additionalPhones,
        Boolean isAnonymized,
        @Nullable CustomerOrganizationDetailsInfoDto counteragentInfo,
        @NotNull CustomerSearcherType searcherType,
		@Nullable Integer maxResults
        ) {
		// An id match wins over phone and name matching, and no name check is applied to it.
		Customer customerById = trySearchCustomerById(externalId, internalId, searcherType);
		if (customerById != null) {
			if (isAnonymized && (searcherType != CustomerSearcherType.CUSTOMERS_IMPORT)) {
			    // anonymized customers are matched by id only on customers import
			    return null;
            }
			return customerById;
		}

		if (isAnonymized) {
		    // anonymized customers are never matched by phone or name
		    return null;
        }
		
		boolean filterDeletedCustomers = false;
		// Only ORDER_REQUEST passes true as the DAO's filterDeletedCustomers flag.
		if (searcherType == CustomerSearcherType.ORDER_REQUEST) {
			filterDeletedCustomers = true;
		}

		List<Customer> existingCustomers = Lists.newArrayList();

		// Counteragent candidates come from the organization code and accounting reason code
		// alone; with no counteragentInfo the list stays empty and the method returns null.
		if (searcherType == CustomerSearcherType.CUSTOMERS_COUNTERAGENT) {
			if (counteragentInfo != null) 
				existingCustomers.addAll(customerDao.getAllNotDeletedCustomersWithCounteragentInfo(
						counteragentInfo.getCode(),
						counteragentInfo.getAccountingReasonCode()
						));
		} else if (additionalPhones == null) {
			// With no phone and no additional phones nothing is fetched, so the result is null.
			if (phone != null)
				existingCustomers.addAll(customerDao.getCustomersByPhone(phone, filterDeletedCustomers,maxResults));
		}
		else {
			// The main phone goes first, then the additional ones, all in one DAO query.
			List<String> phones = Lists.newArrayList();
			if (phone != null)
				phones.add(phone);
			phones.addAll(additionalPhones);
			existingCustomers.addAll(customerDao.getCustomersByPhones(phones, filterDeletedCustomers,maxResults));
		}
		
		List<Customer> searchCustomers;
		// Phone candidates stay only when their name tokens and the query's tokens contain one
		// another. With blank name and surname the query set is empty, so every phone candidate
		// stays.
		if (searcherType == CustomerSearcherType.CUSTOMERS_COUNTERAGENT)
			searchCustomers = existingCustomers;
		else
			searchCustomers = getCustomersByFullName(existingCustomers, getSplittedNames(name, surname));
		
		
		if (searchCustomers.isEmpty())
			return null;
		else if (searchCustomers.size() == 1)
			return searchCustomers.get(0);

		// The newest-created candidate wins, ties going to the lower id.
		Collections.sort(searchCustomers, CUSTOMERS_BY_DATE_CREATED_AND_ID_COMPARATOR);
		return searchCustomers.get(0);
	}

	@Nullable
	public Customer searchCustomer(
			@NotNull CustomerDto externalCustomer,
			@NotNull CustomerSearcherType searcherType,
			@Nullable Integer maxResults
			) {

		// A null additional-phone list stays null so the single-phone lookup runs; an empty list
		// takes the multi-phone path with just the main phone.
		List<String> additionalPhones = (externalCustomer.getAdditionalPhones() == null) ? null :
				externalCustomer.getAdditionalPhones().stream()
						.map(CustomerPhoneDto::getPhone)
						.collect(Collectors.toList());
		return searchCustomer(
				externalCustomer.getExternalId(),
				externalCustomer.getId(),
                externalCustomer.getName(),
                externalCustomer.getSurName(),
                externalCustomer.getPhone(),
				additionalPhones,
				externalCustomer.isAnonymized(),
				externalCustomer.getCounteragentInfo(),
                searcherType,
                maxResults
        );
	}

	@Nullable
	public Customer searchCustomer(
			@NotNull CustomerDto externalCustomer,
			@NotNull CustomerSearcherType searcherType
			) {

        return searchCustomer(externalCustomer, searcherType, null);
	}

	@Nullable
	private Customer trySearchCustomerById(
			@Nullable UUID externalId,
			@Nullable UUID id,
			@NotNull CustomerSearcherType searcherType
			){
		// CSV imports never match by id and always go on to phone and name matching.
		if (searcherType == CustomerSearcherType.CSV_IMPORT) {
			return null;
		} else {
			UUID rmsId, iikoNetId;
			// CUSTOMERS_IMPORT tries externalId first and id second, ORDER_REQUEST the reverse,
			// CUSTOMERS_COUNTERAGENT only id.
			if (searcherType == CustomerSearcherType.CUSTOMERS_IMPORT) {
				rmsId = externalId;
				iikoNetId = id;
			} else if (searcherType == CustomerSearcherType.ORDER_REQUEST) {
				rmsId = id;
				iikoNetId = externalId;
			} else if (searcherType == CustomerSearcherType.CUSTOMERS_COUNTERAGENT) {
				rmsId = id;
				iikoNetId = null;
			} else {
				// Every current enum constant is handled above, so only a constant added later
				// reaches this.
				throw RestoException.format("Unknown customer searcher type %s", searcherType.toString());
			}


			// The second UUID is tried only when the first is null or finds no customer; each is
			// turned into a Guid through its string form.
			if (rmsId != null) {
				Guid customerRmsId = Guid.parseUUID(rmsId.toString());
				Customer customer = customerDao.getCustomerByIdNullable(customerRmsId);
				if (customer != null) {
					return customer;
				}
			}
			if (iikoNetId != null) {
				Guid customerIikoNetId = Guid.parseUUID(iikoNetId.toString());
				Customer customer = customerDao.getCustomerByIikoNetId(customerIikoNetId);
				if (customer != null) {
					return customer;
				}
			}
		}
		return null;
	}

	@NotNull
	private static List<Customer> getCustomersByFullName(Collection<Customer> existingCustomers, CustomerDto newCustomer) {
		return getCustomersByFullName(existingCustomers, getSplittedNames(newCustomer));
	}

	@NotNull
	private static List<Customer> getCustomersByFullName(Collection<Customer> existingCustomers, Set<String> newCustomerNames) {
		return existingCustomers
				.stream()
				.filter(customer -> isSubset(newCustomerNames, getSplittedNames(customer)))
				.collect(Collectors.toList());
	}

	private static Set<String> getSplittedNames(Customer customer) {
		// Upper-cases name and surname and splits them on whitespace runs: "Anna Maria" and
		// "Smith" give {ANNA, MARIA, SMITH}.
		Set<String> names = new HashSet<>();
		if (!customer.getName().isEmpty())
			names.addAll(Arrays.asList(customer.getName().toUpperCase().split("[\\s]+")));
		if (StringUtils.isNotBlank(customer.getSurname()))
			names.addAll(Arrays.asList(customer.getSurname().toUpperCase().split("[\\s]+")));
		return names;
	}

	private static Set<String> getSplittedNames(CustomerDto customer) {
		return getSplittedNames(customer.getName(), customer.getSurName());
	}

	private static Set<String> getSplittedNames(@Nullable String name, @Nullable String surname) {
		Set<String> names = new HashSet<>();
		if (StringUtils.isNotBlank(name))
			names.addAll(Arrays.asList(name.toUpperCase().split("[\\s]+")));
		if (StringUtils.isNotBlank(surname))
			names.addAll(Arrays.asList(surname.toUpperCase().split("[\\s]+")));
		return names;
	}

	/**
	 * True when the larger set contains the smaller: {IVAN} against {IVAN, PETROV} matches, {IVAN,
	 * OLEG} against {IVAN, PETROV} does not, and an empty set matches any set.
	 */
	private static boolean isSubset(Set<String> set1, Set<String> set2) {
		return set1.size() > set2.size() ? set1.containsAll(set2) : set2.containsAll(set1);
	}

	/**
	 * True when both are blank, or when they are equal ignoring case after trimming, so " anna "
	 * equals "ANNA".
	 */
	private static boolean stringsEquals(@Nullable String one, @Nullable String two) {
		return StringUtils.isBlank(one) && StringUtils.isBlank(two)
				|| StringUtils.equalsIgnoreCase(StringUtils.trim(one), StringUtils.trim(two));
	}
}
