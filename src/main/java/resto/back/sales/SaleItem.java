/*
 * Abstract persisted base for one sold line of an order, holding its order id, position number,
 * product, price, amount, sum, discount sum, store, comment and an optional parent id through
 * plain getters and setters. Every subclass shares one table through the default single-table
 * inheritance and is told apart by a string "dtype" column, which is also indexed. The public
 * static property constants name fields for typed criteria queries elsewhere.
 */
package resto.back.sales;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;
import org.hibernate.annotations.Type;

import resto.back.store.Product;
import resto.back.store.Store;
import resto.db.DefaultNull;
import resto.db.Guid;
import resto.db.TableIndex;
import resto.db.TableIndexes;
import resto.db.hibernate.ComparableProperty;
import resto.db.hibernate.Property;

/**
 * Field access means Hibernate reads and writes the private fields directly, so loading an entity
 * does not go through the setters; each subclass discriminator value must fit the three-character
 * dtype column.
 */
@Entity
@AccessType("field")
@Inheritance
@DiscriminatorColumn(name = "dtype", discriminatorType = DiscriminatorType.STRING, length = 3)
@TableIndexes(@TableIndex(columnNames = "dtype"))
public abstract class SaleItem extends resto.db.Entity {

	/**
	 * The Guid is stored through a custom Hibernate type rather than as a plain column value.
	 */
	@Type(type = "resto.db.hibernate.type.GuidType")
	private Guid orderId;
	/**
	 * Each property constant carries its field name as a string, so renaming a field without
	 * updating its constant breaks the queries that use it.
	 */
	public static final Property<Guid> ORDER_ID = new Property<Guid>("orderId");

	private int orderNum;

	/**
	 * The product is mapped with a custom reference type instead of a JPA relationship annotation;
	 * the same holds for store.
	 */
	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	private Product dishInfo;
	public static final Property<Product> DISH_INFO = new Property<Product>("dishInfo");

	private BigDecimal dishPrice;
	/**
	 * The numeric fields use ComparableProperty, unlike the Guid and entity fields, which use
	 * plain Property.
	 */
	public static final ComparableProperty<BigDecimal> DISH_PRICE = new ComparableProperty<BigDecimal>("dishPrice");

	private BigDecimal dishAmount;
	public static final ComparableProperty<BigDecimal> DISH_AMOUNT = new ComparableProperty<BigDecimal>("dishAmount");

	private BigDecimal dishSum;
	public static final ComparableProperty<BigDecimal> DISH_SUM = new ComparableProperty<BigDecimal>("dishSum");

	/**
	 * The discount sum has no property constant, so it cannot be named in typed criteria through
	 * this class.
	 */
	private BigDecimal dishDiscountSum;

	@Type(type = "resto.db.hibernate.type.ReferenceEntityType")
	private Store store;
	public static final Property<Store> STORE = new Property<>("store");

	/** Комментарий блюда. */
	@DefaultNull
	private String comment;

	/**
	 * Null for items with no parent; DefaultNull marks null as the column default.
	 */
	@DefaultNull
	@Type(type = "resto.db.hibernate.type.GuidType")
	private Guid parentId;

	/**
	 * Public no-argument constructor kept for subclasses and for Hibernate instantiation.
	 */
	public SaleItem() {}

	public Guid getOrderId() {
		return orderId;
	}

	public void setOrderId(Guid orderId) {
		this.orderId = orderId;
	}

	public int getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}

	public Product getDishInfo() {
		return dishInfo;
	}

	public void setDishInfo(Product dishInfo) {
		this.dishInfo = dishInfo;
	}

	public BigDecimal getDishPrice() {
		return dishPrice;
	}

	public void setDishPrice(BigDecimal dishPrice) {
		this.dishPrice = dishPrice;
	}

	public BigDecimal getDishAmount() {
		return dishAmount;
	}

	public void setDishAmount(BigDecimal dishAmount) {
		this.dishAmount = dishAmount;
	}

	public BigDecimal getDishSum() {
		return dishSum;
	}

	public void setDishSum(BigDecimal dishSum) {
		this.dishSum = dishSum;
	}

	public BigDecimal getDishDiscountSum() {
		return dishDiscountSum;
	}

	public void setDishDiscountSum(BigDecimal dishDiscountSum) {
		this.dishDiscountSum = dishDiscountSum;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public Guid getParentId() {
		return parentId;
	}

	public void setParentId(Guid parentId) {
		this.parentId = parentId;
	}

	public Store getStore() {
		return store;
	}

	public void setStore(Store store) {
		this.store = store;
	}

}
