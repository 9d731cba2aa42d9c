/*
 * Marks transactions of the PetrolPlus kind with the discriminator "PetrolPlus"; it adds no fields
 * to CardTransaction.
 */
package resto.front.card_processing.petrolPlus;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Inheritance;

import org.hibernate.annotations.AccessType;

import resto.front.card_processing.CardTransaction;

@Entity
@AccessType("field")
@Inheritance
@DiscriminatorValue("PetrolPlus")
public class PetrolPlusCardTransaction extends CardTransaction {
}
